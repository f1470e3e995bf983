package de.prinelix.xmlsec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes a self-signed RSA test key at test time and writes it into a key store file. */
final class TestKeys {

  /**
   * One password protects both the store and the key entry.
   */
  static final char[] PW = "test-pw".toCharArray();

  private static KeyStore.PrivateKeyEntry _erz;

  private TestKeys() {
  }

  /** The key the tests sign with, made once. */
  static synchronized KeyStore.PrivateKeyEntry erz() throws Exception {
    // Made once and shared, so every test class signs with the key and certificate it later
    // compares against.
    if (_erz == null) {
      _erz = create("CN=Erzeuger Test, O=Test");
    }
    return _erz;
  }

  static KeyStore.PrivateKeyEntry create(String dn) throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair kp = kpg.generateKeyPair();
    long now = System.currentTimeMillis();
    // Self-signed, with the creation time in milliseconds as serial, valid from one day (86400000
    // ms) before to one day after now.
    X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
        new X500Name(dn), BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L),
        new X500Name(dn), kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    return new KeyStore.PrivateKeyEntry(kp.getPrivate(), new Certificate[] {cert});
  }

  /** Writes the entry under the given alias into a key store of the given type (PKCS12 or JKS). */
  static File write(File file, String type, String alias, KeyStore.PrivateKeyEntry entry) throws Exception {
    KeyStore ks = KeyStore.getInstance(type);
    // Loading from null starts an empty store.
    ks.load(null, null);
    ks.setKeyEntry(alias, entry.getPrivateKey(), PW, entry.getCertificateChain());
    try (OutputStream os = new FileOutputStream(file)) {
      ks.store(os, PW);
    }
    return file;
  }
}

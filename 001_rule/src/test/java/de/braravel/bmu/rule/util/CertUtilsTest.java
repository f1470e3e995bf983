/*
 * Checks CertUtils on certificates made by TestCerts. One test reads a certificate from DER bytes,
 * from a stream and from Base64, and reads its subject CN, issuer CN and OCSP URL. The other
 * writes a PKCS12 store to a temporary file and converts it to JKS, then checks which entries
 * carry over. A @BeforeAll step must run first so the reads find the provider they use.
 */
package de.braravel.bmu.rule.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.braravel.bmu.rule.TestCerts;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.xmlsec.XmlSecFassade;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertUtilsTest {

  /**
   * The same password protects the PKCS12 store, its key entry and the JKS output.
   */
  private static final char[] PW = "test-pw".toCharArray();

  @BeforeAll
  static void registerProvider() {
    // registers the provider "BC" that CertUtils reads certificates with
    XmlSecFassade.getInstance();
  }

  @Test
  void readCertificateAndNames() throws Exception {
    X509Certificate cert = (X509Certificate) TestCerts
        .create("CN=Erzeuger Test, O=Test", "CN=Test CA, O=Test", "http://localhost/ocsp").getCertificate();
    byte[] der = cert.getEncoded();

    X509Certificate fromBytes = CertUtils.getX509Certificate(der);
    // DER bytes, a stream over the same bytes and their Base64 text must all give a certificate
    // equal to the original.
    assertEquals(cert, fromBytes);
    assertEquals(cert, CertUtils.getX509Certificate(new ByteArrayInputStream(der)));
    assertEquals(cert, CertUtils.getX509CertificateFromBase64(Base64.encodeBase64String(der)));
    assertEquals("Erzeuger Test", CertUtils.getSubjectCN(fromBytes));
    assertEquals("Test CA", CertUtils.getIssuerCN(fromBytes));
    assertEquals("http://localhost/ocsp", CertUtils.getOcspUrl(fromBytes));
    // An empty Base64 input makes the reader throw IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> CertUtils.getX509CertificateFromBase64(""));
    // a name without CN gives none
    assertNull(CertUtils.getSubjectCN((X509Certificate) TestCerts.create("O=Test", "O=Test", null).getCertificate()));
  }

  @Test
  void convertP12ToJks(@TempDir Path dir) throws Exception {
    KeyStore.PrivateKeyEntry entry = TestCerts.create("CN=Erzeuger Test", "CN=Erzeuger Test", null);
    KeyStore p12 = KeyStore.getInstance("PKCS12");
    // Loading with null creates an empty store that can then be filled and saved.
    p12.load(null, null);
    p12.setKeyEntry("erz", entry.getPrivateKey(), PW, entry.getCertificateChain());
    // A certificate-only entry next to the key entry, so the test can see which kinds of entry are
    // converted.
    p12.setCertificateEntry("ca", TestCerts.create("CN=Test CA", "CN=Test CA", null).getCertificate());
    File p12File = dir.resolve("test.p12").toFile();
    try (OutputStream os = new FileOutputStream(p12File)) {
      p12.store(os, PW);
    }

    File jksFile = dir.resolve("test.jks").toFile();
    // The JKS file is written with the same password, which the load below relies on.
    CertUtils.convertP12ToJks(jksFile, p12File, PW);
    KeyStore jks = KeyStore.getInstance("JKS");
    try (InputStream is = new FileInputStream(jksFile)) {
      jks.load(is, PW);
    }
    // only the key entry is carried over
    assertEquals(1, jks.size());
    // The key read back under alias erz with the password has the same encoding as the original
    // key.
    assertArrayEquals(entry.getPrivateKey().getEncoded(), jks.getKey("erz", PW).getEncoded());
    // A PKCS12 file that does not exist makes the conversion throw BMUException.
    assertThrows(BMUException.class, () -> CertUtils.convertP12ToJks(jksFile, new File(dir.toFile(), "none.p12"), PW));
  }
}

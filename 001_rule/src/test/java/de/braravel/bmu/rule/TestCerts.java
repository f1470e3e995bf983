package de.braravel.bmu.rule;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes RSA test keys with certificates at test time. */
public final class TestCerts {

  private TestCerts() {
  }

  /**
   * Key and certificate issued by issuerDn for subjectDn (self-signed where both are equal); with
   * an OCSP URL in the Authority Information Access extension, after a CA issuers location, when ocspUrl is not
   * null.
   */
  public static KeyStore.PrivateKeyEntry create(String subjectDn, String issuerDn, String ocspUrl) throws Exception {
    // Keys are 2048-bit RSA, generated anew for every call, so each call costs a key generation.
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair kp = kpg.generateKeyPair();
    // The current millisecond is the serial number, so two certificates made in the same
    // millisecond share it.
    long now = System.currentTimeMillis();
    // Validity runs from 24 hours (86400000 ms) before now to 24 hours after, so a clock a little
    // off still sees the certificate as valid.
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuerDn),
        BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L), new X500Name(subjectDn),
        kp.getPublic());
    // The extension is marked non-critical and lists the CA issuers location first, the OCSP URL
    // second.
    if (ocspUrl != null) {
      builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
          new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, "http://localhost/ca.crt")),
          new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))}));
    }
    // The signature always uses the subject's own private key, even when issuerDn names another
    // issuer.
    Certificate cert = new JcaX509CertificateConverter()
        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    // The chain holds only this one certificate.
    return new KeyStore.PrivateKeyEntry(kp.getPrivate(), new Certificate[] {cert});
  }
}

/*
 * Tests Helper's subject building and file naming, whose numeric suffix follows an underscore, and
 * reading a DER-encoded X.509 certificate.
 */
package de.prinelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class HelperTest {

  @Test
  void subjectFieldsAndFileName() {
    String subject = Helper.createSubject("EMPF1", "NR-1", "ABS1", null);
    assertEquals("ABS1", Helper.SubjectEntry.Absender.getEntry(subject));
    assertEquals("ASY", Helper.SubjectEntry.DokTyp.getEntry(subject));
    assertEquals("NR-1", Helper.SubjectEntry.DokNummer.getEntry(subject));
    // Unlike in BMUUtils, the dash in the number stays, and the suffix is joined with an
    // underscore instead of a dot.
    assertTrue(Helper.getFileName(subject).matches("ASY_ABS1__EMPF1__NR-1_\\d+"), Helper.getFileName(subject));
    // With a file name in the subject, that name plus the underscore and digits is the whole
    // result.
    assertTrue(Helper.getFileName(Helper.createSubject("E", "1", "A", "f.xml")).matches("f\\.xml_\\d+"));
  }

  @Test
  void readsACertificate() throws Exception {
    // A fresh RSA key signs a self-issued certificate valid for 86400000 ms, one day, so no
    // certificate file is needed.
    KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X500Name name = new X500Name("CN=Helper Test");
    byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
        new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
    // readCert must return a certificate whose subject matches the name used to build it.
    assertEquals("CN=Helper Test", Helper.readCert(new ByteArrayInputStream(der)).getSubjectX500Principal().getName());
  }
}

/*
 * Tests XmlSecSignFassade by signing layers of a test message and verifying them with
 * XmlSecFassade from the rule library. The static helpers sign and resource and the layer paths
 * are shared with SignatureVerificationTest. sign sets format, certificate and key before each
 * signing, so a call does not depend on settings left by earlier ones. Signed documents are
 * serialized and parsed again before the checks, so what gets verified is the document as it is
 * read back.
 */
package de.prinelix.xmlsec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braravel.bmu.rule.DocumentController;
import de.braravel.bmu.rule.xmlsec.XmlSecFassade;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XmlSecSignFassadeTest {

  /**
   * XPath of the producer layer, the one signed in most tests.
   */
  static final String ERZ_LAYER = "/descendant::en:ENSNERZLayer";
  static final String BEH_LAYER = "/descendant::en:ENSNBEHLayer";

  /** Signs a layer of the test document with the ERZ key, given with key and certificate. */
  static String sign(String xml, String layer, String sigId, boolean eIDAS) throws Exception {
    XmlSecSignFassade signer = XmlSecSignFassade.getInstance();
    signer.setUseEIDASFormat(eIDAS);
    signer.setSignInfos((X509Certificate) TestKeys.erz().getCertificate(), TestKeys.erz().getPrivateKey());
    // Parsed from the UTF-8 bytes of the string, the form that resource and earlier sign calls
    // produce.
    Document doc = DocumentController.parse(xml.getBytes(StandardCharsets.UTF_8));
    signer.signApache(doc, layer, sigId);
    return new String(DocumentController.serialize(doc), StandardCharsets.UTF_8);
  }

  /**
   * Loads the classpath resource and serializes it to a string, so tests can alter it as text and
   * sign it again.
   */
  static String resource(String name) throws Exception {
    return new String(DocumentController.serialize(DocumentController.parse("/de/prinelix/xmlsec/" + name)),
        StandardCharsets.UTF_8);
  }

  private static boolean verify(String xml, String sigId) throws Exception {
    // Parses afresh and verifies the signature with the given Id. False covers both an altered
    // layer and an Id that has no signature.
    return XmlSecFassade.getInstance().verifySignature(DocumentController.parse(xml.getBytes(StandardCharsets.UTF_8)), sigId);
  }

  @Test
  void signWithPkcs12InEIDASFormat(@TempDir Path dir) throws Exception {
    File p12 = TestKeys.write(dir.resolve("erz.P12").toFile(), "PKCS12", "erz", TestKeys.erz());
    XmlSecSignFassade signer = XmlSecSignFassade.getInstance();
    // Loads key and certificate from the PKCS12 file; true reports that loading succeeded.
    assertTrue(signer.loadSignInfos(p12, TestKeys.PW));
    signer.setUseEIDASFormat(true);
    Document doc = DocumentController.parse("/de/prinelix/xmlsec/ensn.xml");
    signer.signApache(doc, ERZ_LAYER, "ERZ_1");
    Document signed = DocumentController.parse(DocumentController.serialize(doc));

    XPathFassade xpf = XPathFassade.getInstance();
    // eIDAS format puts exactly one SigningCertificateV2 into the ERZ_1 signature inside the ERZ
    // layer.
    assertTrue(xpf.evalBool(signed.getDocumentElement(),
        "count(descendant::en:ENSNERZLayer/ds:Signature[@Id='ERZ_1']//xades:SigningCertificateV2) = 1"));
    Element sig = (Element) xpf.evaluateNode(signed, "/descendant::ds:Signature[@Id='ERZ_1']");
    assertIssuerSerialV2(sig);
    assertTrue(XmlSecFassade.getInstance().verifySignatureApache(sig));
  }

  /** IssuerSerialV2 names the issuer (in the certificate's own encoding) and serial number of the signing certificate. */
  private static void assertIssuerSerialV2(Element sig) throws Exception {
    X509Certificate cert = (X509Certificate) TestKeys.erz().getCertificate();
    // The element text is Base64 of a DER IssuerSerial. Its first general name is re-encoded for
    // the byte comparison, and its serial is compared as a number.
    IssuerSerial issuerSerial = IssuerSerial.getInstance(
        Base64.decodeBase64(XPathFassade.getInstance().evaluate(sig, "descendant::xades:IssuerSerialV2")));
    assertArrayEquals(cert.getIssuerX500Principal().getEncoded(),
        issuerSerial.getIssuer().getNames()[0].getName().toASN1Primitive().getEncoded());
    assertEquals(cert.getSerialNumber(), issuerSerial.getSerial().getValue());
  }

  @Test
  void signWithKeyAndCertificate() throws Exception {
    String signed = sign(resource("ensn.xml"), ERZ_LAYER, "ERZ_1", true);
    // The search looks through descendants, so the document element works as the starting point.
    assertIssuerSerialV2(DocumentController.parse(signed.getBytes(StandardCharsets.UTF_8)).getDocumentElement());

    signed = sign(resource("ensn.xml"), ERZ_LAYER, "ERZ_1", false);
    // The closing bracket right after SigningCertificate matches only the non-eIDAS element, not
    // SigningCertificateV2.
    assertTrue(signed.contains("xades:SigningCertificate>"));
    assertTrue(verify(signed, "ERZ_1"));
  }

  @Test
  void signingOnceWithAnotherKeyKeepsTheKeySet() throws Exception {
    KeyStore.PrivateKeyEntry other = TestKeys.create("CN=Andere, O=Test");
    X509Certificate otherCert = (X509Certificate) other.getCertificate();
    X509Certificate erzCert = (X509Certificate) TestKeys.erz().getCertificate();
    XmlSecSignFassade signer = XmlSecSignFassade.getInstance();
    signer.setUseEIDASFormat(true);
    // a key entry, then a plain key: each is in use again after signing once with the other key
    signer.setSignInfos(erzCert, TestKeys.erz());
    // Signs with the other key and certificate passed in the call; afterwards the ERZ key that was
    // set must still be in use.
    signer.signiere(DocumentController.parse("/de/prinelix/xmlsec/ensn.xml"), ERZ_LAYER, null, "A_1", otherCert, other.getPrivateKey());
    assertSignsWithErz(signer);
    signer.setSignInfos(erzCert, TestKeys.erz().getPrivateKey());
    // The same check with the plain key set and the other key given as an entry.
    signer.signiere(DocumentController.parse("/de/prinelix/xmlsec/ensn.xml"), ERZ_LAYER, null, "A_1", otherCert, other);
    assertSignsWithErz(signer);
  }

  private static void assertSignsWithErz(XmlSecSignFassade signer) throws Exception {
    Document doc = DocumentController.parse("/de/prinelix/xmlsec/ensn.xml");
    signer.signApache(doc, ERZ_LAYER, "ERZ_1");
    // The KeyInfo certificate must be the ERZ one. Whitespace is removed because the Base64 text
    // in the signature may contain line breaks.
    assertEquals(Base64.encodeBase64String(TestKeys.erz().getCertificate().getEncoded()), XPathFassade.getInstance()
        .evaluate(doc, "/descendant::ds:Signature[@Id='ERZ_1']/ds:KeyInfo/ds:X509Data/ds:X509Certificate").replaceAll("\\s", ""));
  }

  @Test
  void changedValueWrongIdAndSecondSignature() throws Exception {
    String signed = sign(resource("ensn.xml"), ERZ_LAYER, "ERZ_1", true);
    // An altered value in the signed layer fails the check, and so does an Id with no signature.
    assertFalse(verify(signed.replace("170503", "170504"), "ERZ_1"));
    assertFalse(verify(signed, "ERZ_2"));
    // a change in another layer leaves the signature of this one valid
    assertTrue(verify(signed.replace("bestaetigt", "abgelehnt"), "ERZ_1"));

    // the second signature on the same layer leaves out the first, both stay valid
    String twice = sign(signed, ERZ_LAYER, "ERZ_2", false);
    assertTrue(verify(twice, "ERZ_1"));
    assertTrue(verify(twice, "ERZ_2"));
    // Altering the layer also fails the second signature.
    assertFalse(verify(twice.replace("170503", "170504"), "ERZ_2"));
  }
}

/*
 * Signs test documents with XmlSecSignFassadeTest.sign, parses them with the ASYS rule set and
 * checks what the rule library makes of the signatures. It covers the IDs, signer, format and
 * times read at parse time, the status set when a rule set runs, and how FileSignInfo and
 * BMUUtils.verifyLayerSignature report valid and altered documents. Tampering replaces text in the
 * signed string before parsing, so the signature stays in place while the signed content changes.
 * Both rule sets are built once and shared by all tests.
 */
package de.prinelix.xmlsec;

import static de.prinelix.xmlsec.XmlSecSignFassadeTest.BEH_LAYER;
import static de.prinelix.xmlsec.XmlSecSignFassadeTest.ERZ_LAYER;
import static de.prinelix.xmlsec.XmlSecSignFassadeTest.resource;
import static de.prinelix.xmlsec.XmlSecSignFassadeTest.sign;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.BMUMessageType;
import de.braravel.bmu.rule.DocumentController;
import de.braravel.bmu.rule.RuleFactory;
import de.braravel.bmu.rule.RuleSet;
import de.braravel.bmu.rule.RuleSetResult;
import de.braravel.bmu.rule.SignatureVerificationResult;
import de.braravel.bmu.rule.SignatureVerificationResult.VerificationStatus;
import de.braravel.bmu.rule.impl.RuleImplSignatureVerification;
import de.braravel.bmu.rule.impl.RuleImplSignatureVerificationRA;
import de.braravel.bmu.rule.xpath.XPathFassade;
import de.prinelix.bmu.BMUUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** Documents signed with XmlSecSignFassade, read and checked with the rule library. */
class SignatureVerificationTest {

  /**
   * Rule set with the signature rules on; parse also uses it.
   */
  private static RuleSet _asys;
  private static RuleSet _viewer;

  @BeforeAll
  static void createRuleSets() throws Exception {
    RuleFactory rf = RuleFactory.getInstance();
    _asys = rf.createRuleSet(rf.loadRuleSetDef(RuleFactory.RuleConfig.ASYS));
    // the viewer's rule set has both signature rules off
    _viewer = rf.createRuleSet(rf.loadRuleSetDef(RuleFactory.RuleConfig.BMUVIEWER));
  }

  /**
   * Every document is parsed with the ASYS rule set, whichever rule set later executes on it.
   */
  private static BMUDokument parse(String xml) throws Exception {
    return DocumentController.parseBMU(xml.getBytes(StandardCharsets.UTF_8), _asys);
  }

  @Test
  void parseSignedDocument() throws Exception {
    // Truncated to whole seconds, so a signing time recorded without milliseconds in the same
    // second still counts as not before it.
    Date before = new Date(System.currentTimeMillis() / 1000 * 1000);
    // The ERZ layer is signed in eIDAS format, then the BEH layer in the other format, both with
    // the same ERZ key.
    String signed = sign(sign(resource("ensn.xml"), ERZ_LAYER, "ERZ_1", true), BEH_LAYER, "BEH_1", false);
    BMUMessageType msgType = parse(signed).getMessageType();

    assertEquals(List.of("ERZ_1", "BEH_1"), msgType.getSigIds());
    SignatureVerificationResult erz = msgType.getSignatureVerificationResult("ERZ_1");
    SignatureVerificationResult beh = msgType.getSignatureVerificationResult("BEH_1");
    assertEquals(((X509Certificate) TestKeys.erz().getCertificate()).getSubjectX500Principal().getName(), erz.getSubjectDN());
    assertTrue(erz.isEIDAS());
    assertFalse(beh.isEIDAS());
    assertFalse(erz.getSigningTime().before(before));
    assertFalse(beh.getSigningTime().after(new Date()));
    // The first sign time is that of ERZ_1, the earlier of the two signatures.
    assertEquals(erz.getSigningTime(), msgType.getFirstSignTime());
    // Parsing alone does not verify: the status stays UNCHECKED until a rule set runs.
    assertEquals(VerificationStatus.UNCHECKED, erz.getVerificationStatus());
  }

  @Test
  void ruleSetChecksSignatures() throws Exception {
    String signed = sign(resource("ensn.xml"), ERZ_LAYER, "ERZ_1", true);
    BMUDokument dok = parse(signed);
    // Executing the rule set verifies the signature and writes VALID into the result that the
    // document keeps.
    assertEquals(RuleSetResult.Status.OK, _asys.execute(dok).getStatus());
    assertEquals(VerificationStatus.VALID, dok.getMessageType().getSignatureVerificationResult("ERZ_1").getVerificationStatus());

    // Changing 170503 to 170504 alters signed content of the ERZ layer, so the plain signature
    // rule must report ERZ_1.
    assertSignatureError(_asys.execute(parse(signed.replace("170503", "170504"))), RuleImplSignatureVerification.class);
    // The viewer set skips verification and says so in its status instead of reporting OK.
    assertEquals(RuleSetResult.Status.SIGNATURES_NOT_VERIFIED, _viewer.execute(parse(signed)).getStatus());
  }

  @Test
  void ruleSetChecksSignaturesOfRegisterAuszug() throws Exception {
    // The register extract is signed on a layer found by its own XPath, without eIDAS format, and
    // the RA variant of the signature rule checks it.
    String signed = sign(resource("registerauszug.xml"), "/descendant::bgs:BGSERZLayer", "ERZ_1", false);
    assertEquals(RuleSetResult.Status.OK, _asys.execute(parse(signed)).getStatus());
    assertSignatureError(_asys.execute(parse(signed.replace("12.5", "13.5"))), RuleImplSignatureVerificationRA.class);
    assertEquals(RuleSetResult.Status.SIGNATURES_NOT_VERIFIED, _viewer.execute(parse(signed)).getStatus());
  }

  /** The rule of the given class reports signature ERZ_1, which is marked invalid. */
  private static void assertSignatureError(RuleSetResult result, Class<?> ruleClass) throws Exception {
    // Rule definitions are named after the class without the RuleImpl prefix, so
    // RuleImplSignatureVerificationRA gives SignatureVerificationRA.
    String ruleName = ruleClass.getSimpleName().substring("RuleImpl".length());
    assertEquals(RuleSetResult.Status.SIGNATURE_ERROR, result.getStatus());
    // At least one reported rule result must carry the signature ID as its message and come from
    // that rule.
    assertTrue(result.getList().stream()
        .anyMatch(r -> "ERZ_1".equals(r.getMessage()) && ruleName.equals(r.getRuleDef().getName())));
    assertEquals(VerificationStatus.INVALID, result.getBMUDokument().getMessageType()
        .getSignatureVerificationResult("ERZ_1").getVerificationStatus());
  }

  @Test
  void fileSignInfo(@TempDir Path dir) throws Exception {
    String signed = sign(resource("ensn.xml"), ERZ_LAYER, "ERZ_1", true);
    File file = dir.resolve("ensn.xml").toFile();
    Files.writeString(file.toPath(), signed);
    BMUDokument dok = parse(signed);
    // FileSignInfo is built from the file, the parsed document, the signature element and the
    // layer name.
    FileSignInfo fsi = new FileSignInfo(file, dok, signature(dok, "ERZ_1"), "ERZ");
    assertEquals("ERZ_1", fsi.getSigID());
    // The subject name is the CN of the test certificate, not the full DN.
    assertEquals("Erzeuger Test", fsi.getSigSubjectName());
    // Only the shape dd.dd.dddd dd:dd:dd of the formatted time is checked, since its value depends
    // on when the test runs.
    assertTrue(fsi.getSigningTime().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    assertTrue(fsi.getSigValid());

    // The file still holds the unaltered text, so the invalid result comes from the document
    // passed in.
    dok = parse(signed.replace("170503", "170504"));
    assertFalse(new FileSignInfo(file, dok, signature(dok, "ERZ_1"), "ERZ").getSigValid());
  }

  private static Element signature(BMUDokument dok, String sigId) throws Exception {
    // Finds the signature element by its Id attribute anywhere in the document.
    return (Element) XPathFassade.getInstance().evaluateNode(dok.getDocument(), "/descendant::ds:Signature[@Id='" + sigId + "']");
  }

  @Test
  void verifyLayerSignature(@TempDir Path dir) throws Exception {
    // Two signatures on the same ERZ layer, both made with the ERZ key.
    String signed = sign(sign(resource("ensn.xml"), ERZ_LAYER, "ERZ_1", true), ERZ_LAYER, "ERZ_2", false);
    File file = dir.resolve("ensn.xml").toFile();
    Files.writeString(file.toPath(), signed);
    SortedMap<String, FileSignInfo> infos = BMUUtils.verifyLayerSignature(file, parse(signed), 1);
    assertEquals(2, infos.size());
    assertTrue(infos.values().stream().allMatch(fsi -> fsi.getSigValid() && "Erzeuger Test".equals(fsi.getSigSubjectName())));

    // This time the file is rewritten with the altered text as well.
    String tampered = signed.replace("170503", "170504");
    Files.writeString(file.toPath(), tampered);
    infos = BMUUtils.verifyLayerSignature(file, parse(tampered), 0);
    // both signatures of the ERZ layer, none of the unsigned BEH layer
    assertEquals(2, infos.size());
    assertFalse(infos.values().stream().anyMatch(FileSignInfo::getSigValid));
  }
}

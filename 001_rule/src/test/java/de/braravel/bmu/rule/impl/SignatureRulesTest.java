/*
 * Checks the signature-structure rules of the default rule set against a signature template. The
 * rule set and template are loaded once and shared by every test. parse() puts a freshly made
 * certificate into the template's CERT placeholder, so each document carries a certificate for the
 * subject the test names. The template is then changed by plain string replacement to add faults,
 * and each rule's results, or the verification status stored in the message type, are asserted.
 */
package de.braravel.bmu.rule.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.DocumentController;
import de.braravel.bmu.rule.RuleFactory;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.RuleSet;
import de.braravel.bmu.rule.SignatureVerificationResult.VerificationStatus;
import de.braravel.bmu.rule.TestCerts;
import de.braravel.bmu.rule.util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules that read the structure of the signatures, on a signature with and without their faults. */
class SignatureRulesTest {

  /**
   * Each of these five rules must report nothing on the unchanged template and exactly one result
   * on the faulty version.
   */
  private static final List<String> RULES = List.of("SignatureID", "SignaturePN", "SignatureRFC4050",
      "SignatureXmlDSig11", "SignatureXPathFixed");
  /**
   * Replaces the template's empty ds:KeyValue. The new content has the ECDSAKeyValue element of
   * the xmldsig-more namespace and the ECKeyValue element of the xmldsig11 namespace, side by
   * side.
   */
  private static final String KEYS = "<ds:KeyValue><ecdsa:ECDSAKeyValue xmlns:ecdsa=\"http://www.w3.org/2001/04/xmldsig-more#\"/>"
      + "<dsig11:ECKeyValue xmlns:dsig11=\"http://www.w3.org/2009/xmldsig11#\"/></ds:KeyValue>";

  private static RuleSet _ruleSet;
  private static String _template;

  @BeforeAll
  static void load() throws Exception {
    RuleFactory rf = RuleFactory.getInstance();
    // The default rule set is built once and reused by all tests. The tests only execute rules on
    // it and never change it.
    _ruleSet = rf.createRuleSet(rf.getDefaultRuleSetDef());
    _template = new String(ByteUtils.readFromResource("/de/braravel/bmu/rule/impl/signature-rules.xml"),
        StandardCharsets.UTF_8);
  }

  private static BMUDokument parse(String xml, String subjectDn) throws Exception {
    // The certificate has the given DN as both its subject and its issuer. It is inserted as the
    // Base64 text of its DER encoding.
    String cert = Base64.encodeBase64String(TestCerts.create(subjectDn, subjectDn, null).getCertificate().getEncoded());
    // Every occurrence of the CERT placeholder is replaced, and the document is parsed with the
    // shared rule set.
    return DocumentController.parseBMU(xml.replace("CERT", cert).getBytes(StandardCharsets.UTF_8), _ruleSet);
  }

  @Test
  void signatureWithoutFaults() throws Exception {
    BMUDokument dok = parse(_template, "CN=Behoerde Test");
    for (String rule : RULES) {
      assertEquals(List.of(), _ruleSet.getRuleByName(rule).execute(dok), rule);
    }
  }

  @Test
  void eachRuleFindsItsFault() throws Exception {
    // Adds three faults at once: the signature Id, the key value elements and an XPath index from
    // [6] to [5].
    String faulty = _template.replace("BEH_1", "ERZ_1") // BEH layer signed with an ERZ id
        .replace("<ds:KeyValue/>", KEYS)
        .replace("[6]</dsf:XPath>", "[5]</dsf:XPath>");
    // The certificate subject also differs from the fault-free test.
    BMUDokument dok = parse(faulty, "CN=Behoerde:PN");
    for (String rule : RULES) {
      List<RuleResult> results = _ruleSet.getRuleByName(rule).execute(dok);
      assertEquals(1, results.size(), rule);
      // Every one of the five rules reports the Id of the faulty signature as its message. After
      // the replacement, that Id is ERZ_1.
      assertEquals("ERZ_1", results.get(0).getMessage(), rule);
    }
  }

  @Test
  void layerWithoutRoleIsReportedAndKeyOfSignatureWithoutIdSkipped() throws Exception {
    // a template layer without ATBRolle: neither its LayerID nor its signature Id can fit a role
    BMUDokument dok = parse(_template.replace("ENSNBEHLayer", "ENSNVorlageLayer").replace(" lib:ATBRolle=\"BEH\"", ""),
        "CN=Behoerde Test");
    // SignatureID reports the signature Id, BEH_1, while LayerID reports the layer's id, BEH1.
    assertEquals("BEH_1", _ruleSet.getRuleByName("SignatureID").execute(dok).get(0).getMessage());
    assertEquals("BEH1", _ruleSet.getRuleByName("LayerID").execute(dok).get(0).getMessage());
    // Removes the signature's Id and adds the key elements. Both key rules then return nothing, so
    // the keys of a signature without an Id are not checked.
    dok = parse(_template.replace(" Id=\"BEH_1\"", "").replace("<ds:KeyValue/>", KEYS), "CN=Behoerde Test");
    assertEquals(List.of(), _ruleSet.getRuleByName("SignatureRFC4050").execute(dok));
    assertEquals(List.of(), _ruleSet.getRuleByName("SignatureXmlDSig11").execute(dok));
  }

  @Test
  void signatureThatCannotBeProcessedIsInvalid() throws Exception {
    // the template's signature has no SignatureValue
    BMUDokument dok = parse(_template, "CN=Behoerde Test");
    List<RuleResult> results = _ruleSet.getRuleByName("SignatureVerification").execute(dok);
    assertEquals(1, results.size());
    assertEquals("BEH_1", results.get(0).getMessage());
    // Besides the rule result, the verification status INVALID is stored in the message type under
    // the signature Id.
    assertEquals(VerificationStatus.INVALID,
        dok.getMessageType().getSignatureVerificationResult("BEH_1").getVerificationStatus());
  }
}

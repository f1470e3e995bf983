/*
 * Exercises the BMU helper methods on documents parsed the way production code parses them:
 * building and reading back message subjects, deriving file names, listing layers and attachments,
 * normalizing names and finding where a signature goes. Documents come either from resources next
 * to this class or from XML built inline with the shared namespace declarations.
 */
package de.prinelix.bmu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.xpath.XPathFassade;
import de.prinelix.bmu.BMUUtils.SubjectEntry;
import de.prinelix.bmu.rule.PruefBibFassade;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class BMUUtilsTest {

  /**
   * Declares every BMU prefix the inline documents use, so layerDoc output resolves its en or bgs
   * element prefix and its lib attributes.
   */
  static final String NS = " xmlns:lib='uri:BMU_Waste_Interface/Bibliothek' xmlns:en='uri:BMU_Waste_Interface/EN'"
      + " xmlns:bgs='uri:BMU_Waste_Interface/BGS' xmlns:reg='uri:BMU_Waste_Interface/Reg'"
      + " xmlns:msg='uri:BMU_Waste_Interface/Message' xmlns:zks='uri:BMU_Waste_Interface/ZKS'";

  /** Parses a test document (a resource name or the XML itself) as the facade does. */
  static BMUDokument bmu(String doc) throws Exception {
    // A name ending in .xml is read as a resource relative to this package; anything else is taken
    // as the XML text itself, encoded as UTF-8.
    return PruefBibFassade.parse(doc.endsWith(".xml") ? BMUUtilsTest.class.getResourceAsStream(doc)
        : new ByteArrayInputStream(doc.getBytes(UTF_8)));
  }

  @Test
  void subjectRoundTripAndFileName() {
    // Without a file name, the subject carries the default document type ASY, and getFileName
    // builds the name from type, sender, receiver and number.
    String subject = BMUUtils.createSubject("EMPF1", "NR/1", "ABS1", null);
    assertEquals("EMPF1", SubjectEntry.Empfaenger.getEntry(subject));
    assertEquals("ABS1", SubjectEntry.Absender.getEntry(subject));
    assertEquals("ASY", SubjectEntry.DokTyp.getEntry(subject));
    assertEquals("NR/1", SubjectEntry.DokNummer.getEntry(subject));
    // getSubjectValue returns the raw field with its padding, so the four-character sender comes
    // back space-filled to ten characters, while getEntry trims it; an absent field such as KFZ
    // yields null.
    assertEquals("ABS1      ", BMUUtils.getSubjectValue(subject, SubjectEntry.Absender));
    assertNull(BMUUtils.getSubjectValue(subject, SubjectEntry.KFZ));
    // The slash of NR/1 becomes an underscore, and the name ends in a dot followed by digits, so
    // the pattern accepts any numeric suffix.
    assertTrue(BMUUtils.getFileName(subject).matches("ASY_ABS1__EMPF1__NR_1\\.\\d+"), BMUUtils.getFileName(subject));

    String withFile = BMUUtils.createSubject("EMPF1", "NR/1", "ABS1", "antwort.xml");
    // With a file name in the subject, getFileName uses that name and only appends the numeric
    // suffix.
    assertEquals("antwort.xml", SubjectEntry.AsysFileName.getEntry(withFile));
    assertTrue(BMUUtils.getFileName(withFile).matches("antwort\\.xml\\.\\d+"));
  }

  /**
   * Builds one outer layer holding one inner layer; FR types get the en prefix, all others bgs.
   * The outer layer's role BEF and running number 2 show up as Rolle:BEF2 in its key.
   */
  private static String layerDoc(String type, String outer, String inner) {
    String p = type.startsWith("FR") ? "en" : "bgs";
    return "<" + p + ":" + type + NS + "><" + p + ":Layer>"
        + "<" + p + ":" + outer + " lib:LayerID='O1' lib:ATBRolle='BEF' lib:ATBBefLfdNummer='2'>"
        + "<" + p + ":" + inner + " lib:LayerID='I1'/></" + p + ":" + outer + "></" + p + ":Layer></" + p + ":" + type + ">";
  }

  @Test
  void layersOfEnsnBgsUnsAndFrDocuments() throws Exception {
    // The sorted keys run from 03 down to 01, so numbering starts at the innermost (Vorlage)
    // layer, and each value is that layer's LayerID.
    SortedMap<String, String> ensn = BMUUtils.getBMULayer(bmu("ensn.xml"));
    assertEquals(List.of("03. ENSNENTLayer Rolle:ENT", "02. ENSNERZLayer Rolle:ERZ", "01. ENSNVorlageLayer Rolle:ERZ"),
        List.copyOf(ensn.keySet()));
    assertEquals(List.of("ENT1", "ERZ1", "ERZV"), List.copyOf(ensn.values()));

    // The inner layer has no role attributes, so its key has no Rolle part.
    assertEquals(Map.of("02. BGSBEFLayer Rolle:BEF2", "O1", "01. BGSVorlageLayer", "I1"),
        BMUUtils.getBMULayer(bmu(layerDoc("BGSDokument", "BGSBEFLayer", "BGSVorlageLayer"))));
    assertEquals(Map.of("02. UNSBasisLayer Rolle:BEF2", "O1", "01. UNSVorlageLayer", "I1"),
        BMUUtils.getBMULayer(bmu(layerDoc("UNSDokument", "UNSBasisLayer", "UNSVorlageLayer"))));
    assertEquals(Map.of("02. FRBEHLayer Rolle:BEF2", "O1", "01. FRENTLayer", "I1"),
        BMUUtils.getBMULayer(bmu(layerDoc("FRDokument", "FRBEHLayer", "FRENTLayer"))));
  }

  @Test
  void attachmentsInBmuNamespacesWithTheirLayer() throws Exception {
    List<BMUAttachment> list = BMUUtils.getAttachmentList(bmu("ensn.xml"));
    assertEquals(1, list.size());
    BMUAttachment a = list.get(0);
    // The attachment reports the key of the layer holding it, as getBMULayer spells it, and the
    // bare layer name as its section.
    assertEquals(List.of("d1", "plan.txt", 3, "text/plain", "01. ENSNVorlageLayer Rolle:ERZ", "ENSNVorlageLayer",
        "900150983cd24fb0d6963f7d28e17f72", "MD5"), List.of(a.getId(), a.getFileName(), a.getSize(), a.getType(),
        a.getLayer(), a.getSection(), a.getChecksum(), a.getChecksumMethod()));
  }

  @Test
  void normalizeSpellsOutUmlautsAndSpaces() {
    // Umlauts become two letters, ß becomes sz, letters are lowered and the space becomes an
    // underscore.
    assertEquals("groesze_aepfel", BMUUtils.normalize("Größe Äpfel"));
  }

  @Test
  void pathOfTheElementToSign() throws Exception {
    // the signer evaluates the path on the document, as here
    BMUDokument ensn = bmu("ensn.xml");
    // Evaluating the returned path on the DOM reaches the ENT layer, the one listed first above.
    Element layer = (Element) XPathFassade.getInstance().evaluateNode(ensn.getDocument(),
        BMUUtils.getSignatureParentNodePath(ensn));
    assertEquals("ENT1", layer.getAttributeNS("uri:BMU_Waste_Interface/Bibliothek", "LayerID"));

    BMUDokument reg = bmu("registerauszug.xml");
    // For a register extract the path selects the document element itself.
    assertSame(reg.getDocument().getDocumentElement(), XPathFassade.getInstance().evaluateNode(reg.getDocument(),
        BMUUtils.getSignatureParentNodePath(reg)));
  }
}

/*
 * Checks how a register extract is read into a cover sheet and a map of charges. Each charge is
 * built as the class that fits its content, and a combined charge holds one BGS and its own map of
 * UNS parts. getCharge finds a charge by number, including charges inside combinations.
 * deckblatt() wraps inline content in a minimal reg:Auszug to check each cover-sheet kind.
 */
package de.prinelix.bmu;

import static de.prinelix.bmu.BMUUtilsTest.NS;
import static de.prinelix.bmu.BMUUtilsTest.bmu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.prinelix.xml.XmlUtil;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class BMURegAuszugTest {

  @Test
  void registerExtractWithEachChargeKind() throws Exception {
    BMURegAuszug ra = BMUUtils.getRegAuszug(bmu("registerauszug.xml"));
    BMURegDeckblattENDok deckblatt = (BMURegDeckblattENDok) ra.getDeckblatt();
    assertEquals("ENA123", deckblatt.getNummer());
    // A layer map key is made of a two-digit order number, the layer's element name and its role,
    // and the value is the layer's id.
    assertEquals(Map.of("01. ENSNERZLayer Rolle:ERZ", "ERZ1"), deckblatt.getLayerMap());

    Map<String, BMURegCharge> charges = ra.getChargeMap();
    // The keys come back as Charge[1] to Charge[5] in document order, so the charge map keeps the
    // order in which charges are added.
    assertEquals(List.of("Charge[1]", "Charge[2]", "Charge[3]", "Charge[4]", "Charge[5]"), List.copyOf(charges.keySet()));
    BMURegChargeBGSDok bgsDok = (BMURegChargeBGSDok) charges.get("Charge[1]");
    assertEquals("BGS1", bgsDok.getNummer());
    assertEquals(Map.of("01. BGSERZLayer Rolle:ERZ", "B1"), bgsDok.getLayerMap());
    // A BGS excerpt is built as BMURegChargeBGSExzerpt, and its number is read as well.
    assertEquals("BGS2", assertInstanceOf(BMURegChargeBGSExzerpt.class, charges.get("Charge[2]")).getNummer());
    assertEquals(Map.of("01. UNSBasisLayer Rolle:ENT", "U1"),
        assertInstanceOf(BMURegChargeUNSDok.class, charges.get("Charge[3]")).getLayerMap());
    assertEquals("UNS2", assertInstanceOf(BMURegChargeUNSExzerpt.class, charges.get("Charge[4]")).getNummer());

    BMURegChargeBGSMitUNS combined = (BMURegChargeBGSMitUNS) charges.get("Charge[5]");
    assertEquals("BGS3", assertInstanceOf(BMURegChargeBGSExzerpt.class, combined.getBGS()).getNummer());
    // The UNS parts of a combined charge are keyed UNS[1], UNS[2] in their own order.
    assertEquals(List.of("UNS[1]", "UNS[2]"), List.copyOf(combined.getUNSMap().keySet()));
    BMURegChargeUNSDok unsDok = (BMURegChargeUNSDok) combined.getUNSMap().get("UNS[1]");
    assertEquals(Map.of("01. UNSBasisLayer Rolle:ENT", "U3"), unsDok.getLayerMap());
    assertEquals("UNS4", assertInstanceOf(BMURegChargeUNSExzerpt.class, combined.getUNSMap().get("UNS[2]")).getNummer());

    // numbers are found in the combinations too
    assertSame(bgsDok, ra.getCharge("BGS1"));
    assertSame(combined.getBGS(), ra.getCharge("BGS3"));
    assertSame(unsDok, ra.getCharge("UNS3"));
    // An unknown number gives null.
    assertNull(ra.getCharge("BGS9"));

    // A document that is not a register extract gives null instead of an empty extract.
    assertNull(BMUUtils.getRegAuszug(bmu("ensn.xml")));
  }

  private static BMURegDeckblatt deckblatt(String content) throws Exception {
    // Builds the extract directly from the root element of a parsed string, bypassing BMUUtils.
    return new BMURegAuszug(XmlUtil.parse(new InputSource(new StringReader(
        "<reg:Auszug" + NS + "><reg:Deckblatt>" + content + "</reg:Deckblatt></reg:Auszug>"))).getDocumentElement())
        .getDeckblatt();
  }

  @Test
  void eachDeckblattKind() throws Exception {
    assertEquals("ENX1", assertInstanceOf(BMURegDeckblattENExzerpt.class, deckblatt(
        "<en:ENSNExzerpt><en:ENSNNummer><lib:NachweisNr>ENX1</lib:NachweisNr></en:ENSNNummer></en:ENSNExzerpt>")).getNummer());
    // without a Nachweisnummer the provisional number is taken
    assertEquals("V-1", assertInstanceOf(BMURegDeckblattLayerRE.class, deckblatt("<en:ENSNVorlageLayerRE><en:NachweisID>"
        + "<en:VorlaeufigeENNr>V-1</en:VorlaeufigeENNr></en:NachweisID></en:ENSNVorlageLayerRE>")).getNummer());
    BMURegDeckblatt indicator = deckblatt("<reg:IndicatorRegisterPapier>true</reg:IndicatorRegisterPapier>");
    assertEquals(BMURegDeckblatt.DeckblattType.IndicatorRegisterPapier, indicator.getDeckblattType());
    // A cover sheet that only flags paper has the type IndicatorRegisterPapier and a null number.
    assertNull(assertInstanceOf(BMURegDeckblattIndikator.class, indicator).getNummer());
  }
}

/*
 * Checks how BMUAdressAntwort reads an address answer from a parsed BMU document. It reads the hit
 * count, the entries with their numbers, names and street or post-box addresses, the error fields
 * of a Quittung, and the fallback values for any other document. Documents come from test
 * resources, or from message(), which wraps a payload in an msg:Nachricht with a ZKS sender.
 */
package de.prinelix.bmu;

import static de.prinelix.bmu.BMUUtilsTest.NS;
import static de.prinelix.bmu.BMUUtilsTest.bmu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BMUAdressAntwortTest {

  private static String message(String nutzdaten) {
    // Every wrapped payload gets the same minimal header, with a ZKS text sender.
    return "<msg:Nachricht" + NS + "><msg:Kopfdaten><msg:Absender lib:Zugangstyp='ZKS'><lib:Text>zks</lib:Text>"
        + "</msg:Absender></msg:Kopfdaten><msg:Nutzdaten>" + nutzdaten + "</msg:Nutzdaten></msg:Nachricht>";
  }

  @Test
  void addressListWithNumbersNamesAndBothAddressKinds() throws Exception {
    BMUAdressAntwort answer = new BMUAdressAntwort(bmu("adressantwort.xml"), "answer.xml");
    assertTrue(answer.isInitialized());
    // the entries are counted, zks:Trefferanzahl is read only without entries
    assertEquals(2, answer.getTreffer());

    BMUAdressAntwortEntry first = answer.getAdressListe().get(0);
    BMUBehoerdlicheNummer nr = first.getBehoerdlicheNummer();
    // The number, check digit and role of an authority number.
    assertEquals(List.of("E12345678", "3", "ENT"), List.of(nr.getBehNummer(), nr.getPruefziffer(), nr.getRolle()));
    // a number without a role keeps the role null; a role in blanks is read trimmed (second entry)
    assertEquals("P22222222", first.getProviderNummer().getBehNummer());
    assertNull(first.getProviderNummer().getRolle());
    assertTrue(first.getIndicatorIstDefaultadresse());

    BMUNameUndAdresse firma = first.getFirmaNameUndAdresse();
    BMUName name = firma.getName();
    // Name3 is read as an empty string rather than null.
    assertEquals(List.of("Entsorgung GmbH", "Werk Nord", ""), List.of(name.getName1(), name.getName2(), name.getName3()));
    // The address type depends on the document: a street address here, and a post-box address for
    // the site below.
    BMUStrassenAdresse street = (BMUStrassenAdresse) firma.getAdresse();
    assertEquals(List.of("Hafenweg", "", "7a", "12345", "Ort"), List.of(street.getStrasse1(), street.getStrasse2(),
        street.getHausnummer(), street.getPostleitzahl(), street.getOrt1()));

    BMUNameUndAdresse betrieb = first.getBetriebNameUndAdresse();
    // The site has no name, and getName returns null.
    assertNull(betrieb.getName());
    BMUPostfachAdresse box = (BMUPostfachAdresse) betrieb.getAdresse();
    assertEquals(List.of("PF 100", "54321", "Stadt", "DE"),
        List.of(box.getPostfach(), box.getPostleitzahl(), box.getOrt1(), box.getStaat()));

    BMUAdressAntwortEntry second = answer.getAdressListe().get(1);
    assertEquals("BEF", second.getBehoerdlicheNummer().getRolle());
    // The second entry has a provider number object, but its number is null.
    assertNull(second.getProviderNummer().getBehNummer());
    assertFalse(second.getIndicatorIstDefaultadresse());
    // The second entry has no company name and address, and the getter returns null.
    assertNull(second.getFirmaNameUndAdresse());
  }

  @Test
  void hitCountWithoutEntriesQuittungAndOtherDocuments() throws Exception {
    // With no entries, the count is taken from zks:Trefferanzahl.
    assertEquals(57, new BMUAdressAntwort(bmu(message(
        "<zks:Adressantwort><zks:Trefferanzahl>57</zks:Trefferanzahl></zks:Adressantwort>")), null).getTreffer());

    BMUAdressAntwort quittung = new BMUAdressAntwort(bmu(message("<msg:Quittung><msg:Meldung><msg:Klasse>INHALTFALSCH"
        + "</msg:Klasse><msg:Stufe>FEHLER</msg:Stufe><msg:Beschreibung>zu viele Treffer</msg:Beschreibung>"
        + "</msg:Meldung></msg:Quittung>")), null);
    // A Quittung has no hits, and the count is -1.
    assertEquals(-1, quittung.getTreffer());
    // Class, level and text come from the Quittung's msg:Meldung.
    assertEquals(List.of("INHALTFALSCH", "FEHLER", "zu viele Treffer"),
        List.of(quittung.getFehlerKlasse(), quittung.getFehlerStufe(), quittung.getFehlerMeldung()));

    BMUAdressAntwort other = new BMUAdressAntwort(bmu("ensn.xml"), null);
    // A document that is neither an address answer nor a Quittung gives count -1, class SONSTIGES
    // and level FATAL.
    assertEquals(List.of(-1, "SONSTIGES", "FATAL"), List.of(other.getTreffer(), other.getFehlerKlasse(), other.getFehlerStufe()));
  }
}

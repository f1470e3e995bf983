/*
 * Checks how BMUKopfdaten reads the header of a message and fills a parameter map. fillParams
 * writes the sender, provider, Zusatz and text addresses for sending. When fetching, it writes
 * only the sender's values under the recipient keys. Its return value equals the number of entries
 * written. Headers come from test resources or from inline XML.
 */
package de.prinelix.bmu;

import static de.prinelix.bmu.BMUUtilsTest.bmu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.prinelix.bmu.BMUKopfdaten.Rolle;
import de.prinelix.bmu.BMUKopfdaten.Zugangstyp;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BMUKopfdatenTest {

  @Test
  void fillParamsForSendingAndForFetching() throws Exception {
    BMUKopfdaten k = BMUKopfdaten.getKopfdaten(bmu("ensn.xml"));
    assertEquals(Zugangstyp.ZKS, k.getAbsender().getZugangstyp());
    assertEquals(Zugangstyp.OSCI, k.getAntwort().getZugangstyp());

    Map<String, Object> send = new HashMap<>();
    // Sending writes 9 entries: number, check digit and role for sender and provider, the Zusatz,
    // and the recipient's and answer's text addresses. Roles are stored as Rolle values, not
    // strings.
    assertEquals(9, k.fillParams(send, false));
    assertEquals(Map.of(BMUKopfdaten.PARAM_ABS_BEHNR, "E11111111", BMUKopfdaten.PARAM_ABS_PRZ, "1",
        "ABS_ROLLE", Rolle.ERZ, "ABS_PROV_BEHNR", "P22222222", "ABS_PROV_PRZ", "2", "ABS_PROV_ROLLE", Rolle.PROV,
        "ABS_ZUSATZ", "Halle 2", "EMPF_TEXT", "ent@example.org", "ANTW_TEXT", "postfach-9"), send);

    // fetching answers the sender: it becomes the recipient, nothing else is written
    Map<String, Object> fetch = new HashMap<>();
    // Fetching writes 7 entries: the sender's number, check digit, role, provider values and
    // Zusatz, all under the EMPF keys. No text address is written.
    assertEquals(7, k.fillParams(fetch, true));
    assertEquals(Map.of(BMUKopfdaten.PARAM_EMPF_BEHNR, "E11111111", BMUKopfdaten.PARAM_EMPF_PRZ, "1",
        BMUKopfdaten.PARAM_EMPF_ROLLE, Rolle.ERZ, BMUKopfdaten.PARAM_EMPF_PROV_BEHNR, "P22222222",
        BMUKopfdaten.PARAM_EMPF_PROV_PRZ, "2", BMUKopfdaten.PARAM_EMPF_PROV_ROLLE, Rolle.PROV,
        BMUKopfdaten.PARAM_EMPF_ZUSATZ, "Halle 2"), fetch);
  }

  @Test
  void numberWithoutRoleIsReadWithoutRole() throws Exception {
    BMUKopfdaten k = BMUKopfdaten.getKopfdaten(bmu("<msg:Nachricht" + BMUUtilsTest.NS + "><msg:Kopfdaten>"
        + "<msg:Absender lib:Zugangstyp='ZKS'><lib:Struktur><lib:BehoerdlicheNummer><lib:BehoerdlicheNr>E11111111"
        + "</lib:BehoerdlicheNr><lib:Pruefziffer>1</lib:Pruefziffer></lib:BehoerdlicheNummer></lib:Struktur>"
        + "</msg:Absender></msg:Kopfdaten><msg:Nutzdaten><msg:Quittung/></msg:Nutzdaten></msg:Nachricht>"));
    Map<String, Object> params = new HashMap<>();
    // With no role in the header, no role key is written, but ABS_ZUSATZ is still written as an
    // empty string. That makes 3 entries.
    assertEquals(3, k.fillParams(params, false));
    assertEquals(Map.of(BMUKopfdaten.PARAM_ABS_BEHNR, "E11111111", BMUKopfdaten.PARAM_ABS_PRZ, "1", "ABS_ZUSATZ", ""), params);
  }

  @Test
  void documentWithoutHeaderFillsNothing() throws Exception {
    BMUKopfdaten k = BMUKopfdaten.getKopfdaten(bmu("registerauszug.xml"));
    assertNull(k.getAbsender());
    Map<String, Object> params = new HashMap<>();
    // A document without a header gives a null sender, and fillParams adds nothing and returns 0.
    assertEquals(0, k.fillParams(params, false));
    assertEquals(Map.of(), params);
  }
}

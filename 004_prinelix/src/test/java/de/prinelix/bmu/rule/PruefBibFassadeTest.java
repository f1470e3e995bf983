/*
 * Checks that PruefBibFassade parses and rule-checks the ENSN sample the same way from a File and
 * from a stream. It also checks that a malformed document surfaces as a BMUParseException, both
 * from parse and from pruefe, and that the exception from parse carries a PARSE_ERROR result.
 */
package de.prinelix.bmu.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.BMUMessageTypeEnum;
import de.braravel.bmu.rule.MeldungTyp;
import de.braravel.bmu.rule.RuleSetResult;
import de.braravel.bmu.rule.error.BMUParseException;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.jupiter.api.Test;

class PruefBibFassadeTest {

  @Test
  void parsesAndChecksFromFileAndStream() throws Exception {
    // getRuleSet hands out the same instance on each call, so the rule set is built once and
    // shared.
    assertSame(PruefBibFassade.getRuleSet(), PruefBibFassade.getRuleSet());
    File file = new File(getClass().getResource("/de/prinelix/bmu/ensn.xml").toURI());

    BMUDokument doc = PruefBibFassade.parse(file);
    assertEquals(BMUMessageTypeEnum.ENSNDokument, doc.getMessageType().getEnumType());
    assertEquals("ENA123", doc.getMessageType().getDocNr());

    RuleSetResult fromFile = PruefBibFassade.pruefe(file);
    RuleSetResult fromStream = PruefBibFassade.pruefe(getClass().getResourceAsStream("/de/prinelix/bmu/ensn.xml"));
    // Both inputs must give the same result: status OK despite one finding, because that finding
    // is only a warning.
    for (RuleSetResult result : new RuleSetResult[] {fromFile, fromStream}) {
      assertEquals("ENA123", result.getBMUDokument().getMessageType().getDocNr());
      assertEquals(RuleSetResult.Status.OK, result.getStatus());
      // the attachment in a foreign default namespace is the one finding
      assertEquals("ID_003", result.getList().get(0).getRuleDef().getId());
      assertEquals(MeldungTyp.FehlerStufe.WARNUNG, result.getHoechsteFehlerstufe());
    }
  }

  @Test
  void brokenDocumentGivesParseExceptionWithItsResult() {
    // The closing a tag does not match the open b element, so the XML is not well-formed.
    BMUParseException e = assertThrows(BMUParseException.class,
        () -> PruefBibFassade.parse(new ByteArrayInputStream("<a><b></a>".getBytes())));
    assertEquals(RuleSetResult.Status.PARSE_ERROR, e.getRuleSetResult().getStatus());
    // pruefe also throws on an unclosed root instead of returning a result with PARSE_ERROR
    // status.
    assertThrows(BMUParseException.class, () -> PruefBibFassade.pruefe(new ByteArrayInputStream("<a>".getBytes())));
  }
}

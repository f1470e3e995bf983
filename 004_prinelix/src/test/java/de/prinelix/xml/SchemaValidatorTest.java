package de.prinelix.xml;

import static de.prinelix.xml.XercesAdapterTest.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinelix.util.LogCapture;

import java.io.File;

import org.junit.jupiter.api.Test;

class SchemaValidatorTest {

  private final SchemaValidator _sv = SchemaValidator.getInstance(true);
  private final File _xsd = resource("orders.xsd");

  @Test
  void validDocumentPasses() throws Exception {
    assertTrue(_sv.validate(resource("orders-ok.xml"), _xsd));
  }

  @Test
  void invalidFileThrowsAndNamesTheOffendingId() {
    try (LogCapture log = new LogCapture()) {
      XmlValidationException e = assertThrows(XmlValidationException.class,
          () -> _sv.validateIDNode(resource("orders-bad.xml"), _xsd, "id"));
      assertEquals(2, e.getErrorList().size());
      assertTrue(log.text().contains("*** id=A2 ***"), log.text());
    }
  }

  @Test
  void invalidDomDocumentOnlyAnswersFalse() throws Exception {
    assertFalse(_sv.validate(XmlUtil.parse(resource("orders-bad.xml")), _xsd, null));
  }
}

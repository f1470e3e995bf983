/*
 * Tests XercesAdapter parsing against a schema and saving, logging the id of the element that
 * breaks the schema, and throwing when a write fails. The resource helper here is also used by
 * other tests in this package.
 */
package de.prinelix.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinelix.util.LogCapture;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class XercesAdapterTest {

  // orders-dtd.xsd names the XML Schema DTD by its public id; only the bundled XMLSchema.dtd resolves it
  private final String _xsd = resource("orders-dtd.xsd").getAbsolutePath();

  /**
   * Resolves a name relative to this package and turns a missing resource or a bad URI into
   * IllegalStateException, so it can be used in field initializers.
   */
  static File resource(String name) {
    try {
      return new File(XercesAdapterTest.class.getResource(name).toURI());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  void parsesWithSchemaAndSaves(@TempDir Path dir) throws Exception {
    XercesAdapter xa = XercesAdapter.getInstance();
    Document doc = xa.parseFile(resource("orders-ok.xml"), _xsd, "id", false);
    File out = dir.resolve("out.xml").toFile();
    xa.saveDocument(doc, out);
    // Saving and reparsing against the same schema must keep the content, so the second id is
    // still A2.
    Document back = xa.parseFile(out, _xsd, "id", false);
    assertEquals("A2", back.getElementsByTagName("id").item(1).getTextContent());
  }

  @Test
  void schemaErrorNamesTheIdOfTheOffendingElement() {
    try (LogCapture log = new LogCapture()) {
      XmlValidationException e = assertThrows(XmlValidationException.class,
          () -> XercesAdapter.getInstance().parseFile(resource("orders-bad.xml"), _xsd, "id", false));
      // The second error is the cvc-type one, and the log must name the id A2 of its element.
      assertTrue(e.getErrorList().get(1).getMessage().startsWith("cvc-type"));
      assertTrue(log.text().contains("*** id=A2 ***"), log.text());
    }
    // In orders-nested the offending element sits inside a simple-typed one, so no id is found,
    // yet the parse still throws.
    assertThrows(XmlValidationException.class,
        () -> XercesAdapter.getInstance().parseFile(resource("orders-nested.xml"), _xsd, "id", false));
  }

  @Test
  void failedWriteIsNotReportedAsSaved() throws Exception {
    Document doc = XmlUtilTest.parse("<a/>");
    // /dev/full can be opened but fails every write, so saveDocument must throw XmlException
    // instead of reporting success.
    assertThrows(XmlException.class, () -> XercesAdapter.getInstance().saveDocument(doc, new File("/dev/full")));
  }
}

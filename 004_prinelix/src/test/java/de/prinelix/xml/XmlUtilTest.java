/*
 * Tests XmlUtil end to end. A document is parsed from a string, saved in ISO-8859-1 with a
 * declaration, read back from the file, then run through an XSLT stylesheet with a parameter and
 * serialized. Further tests check generated IDs and the exception for broken XML.
 */
package de.prinelix.xml;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class XmlUtilTest {

  /**
   * Parses from characters rather than bytes, so the text needs no encoding declaration.
   */
  static Document parse(String xml) throws XmlException {
    return XmlUtil.parse(new InputSource(new StringReader(xml)));
  }

  @Test
  void parsesSavesAndTransforms(@TempDir Path dir) throws Exception {
    File file = dir.resolve("a.xml").toFile();
    // The second b holds a non-ASCII character, so reading it back checks that the bytes were
    // really written in the declared ISO-8859-1 encoding.
    XmlUtil.save(parse("<a><b>1</b><b>\u00e42</b></a>"), file, "ISO-8859-1", true);
    assertTrue(Files.readString(file.toPath(), ISO_8859_1).startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""));
    Document saved = XmlUtil.parse(file);
    assertEquals("\u00e42", saved.getElementsByTagName("b").item(1).getTextContent());

    Path xsl = Files.writeString(dir.resolve("count.xsl"),
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:param name='unit'/><xsl:template match='/'>"
        + "<r><xsl:value-of select='count(/a/b)'/><xsl:value-of select='$unit'/></r>"
        + "</xsl:template></xsl:stylesheet>");
    Document out = XmlUtil.transform(saved, xsl.toFile(), Map.of("unit", "x"));
    // count(/a/b) gives 2 and the parameter unit adds x, so the root r holds 2x.
    assertEquals("2x", out.getDocumentElement().getTextContent());
    assertTrue(XmlUtil.getDocAsString(out).endsWith("<r>2x</r>"));
  }

  @Test
  void generatedIdsAreXmlNames() {
    String id = XmlUtil.generateID();
    // One letter or underscore followed by 14 word characters, 15 in all, so the ID is a valid XML
    // name.
    assertTrue(id.matches("[A-Za-z_][A-Za-z0-9_]{14}"), id);
    assertNotEquals(id, XmlUtil.generateID());
  }

  @Test
  void brokenXmlGivesXmlException() {
    assertThrows(XmlException.class, () -> parse("<a><b></a>"));
  }
}

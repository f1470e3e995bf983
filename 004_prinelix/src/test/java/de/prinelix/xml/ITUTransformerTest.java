/*
 * Tests ITUTransformer looking up a stylesheet under a configurable root directory and otherwise
 * on the classpath, passing and caching parameters, and rejecting a root that is not a directory.
 */
package de.prinelix.xml;

import static de.prinelix.xml.XmlUtilTest.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class ITUTransformerTest {

  private final ITUTransformer _t = ITUTransformer.getInstance();

  private String greet(String xslt, Map<String, Object> params) throws Exception {
    // Transforms a one-element document and returns the text of the result's root, which the greet
    // stylesheets fill with a prefix and the name parameter.
    return _t.transform(parse("<x/>"), xslt, params).getDocumentElement().getTextContent();
  }

  @Test
  void xsltFromDirectoryAndFromJarWithParameters(@TempDir Path dir) throws Exception {
    Files.createDirectory(dir.resolve("sub"));
    Files.writeString(dir.resolve("sub/greet.xslt"),
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:param name='name'/><xsl:template match='/'>"
        + "<g>dir:<xsl:value-of select='$name'/></g></xsl:template></xsl:stylesheet>");
    _t.setXsltRootDir(dir.toString());
    // The name sub/greet has no extension, yet it finds sub/greet.xslt, so the lookup appends
    // .xslt.
    assertEquals("dir:Ann", greet("sub/greet", Map.of("name", "Ann")));
    // not under the root dir: loaded from /de/prinelix/res/xslt/ on the classpath
    assertEquals("jar:Bob", greet("greet.xslt", Map.of("name", "Bob")));
    // the cached transformer forgets the parameters of the last call
    assertEquals("jar:nobody", greet("greet.xslt", Map.of()));
  }

  @Test
  void rootDirMustBeADirectory(@TempDir Path dir) throws Exception {
    Path file = Files.createFile(dir.resolve("f"));
    // The check happens when the root is set, not at the first transform.
    assertThrows(XmlException.class, () -> _t.setXsltRootDir(file.toString()));
  }
}

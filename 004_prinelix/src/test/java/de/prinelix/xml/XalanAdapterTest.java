/*
 * Tests a XalanAdapter transformer prepared from a stylesheet stream whose includes are found in a
 * classpath folder. It runs with a parameter into a DOM, into a file, and from a stream source,
 * and checks that the output files are closed afterwards.
 */
package de.prinelix.xml;

import static de.prinelix.xml.XercesAdapterTest.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinelix.util.OpenFiles;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class XalanAdapterTest {

  @Test
  void stylesheetFromStreamIncludesFromTheClasspath(@TempDir Path dir) throws Exception {
    XalanAdapter.MyTransformer t = XalanAdapter.getInstance().prepareTransformation(
        getClass().getResourceAsStream("xslt/list.xsl"), "/de/prinelix/xml/xslt");
    t.setParameter("title", "Orders");
    Document in = XmlUtil.parse(resource("orders-ok.xml"));
    Document out = t.transform(in);
    assertEquals("Orders", out.getDocumentElement().getAttribute("title"));
    // The root's text joins the two order ids A1 and A2.
    assertEquals("A1A2", out.getDocumentElement().getTextContent());

    Path file = dir.resolve("list.xml");
    t.transform(in, file.toString());
    assertTrue(Files.readString(file).contains("<item>A2</item>"));
    // The file written by transform must already be closed.
    assertFalse(OpenFiles.isOpen(file));
    Path streamed = dir.resolve("streamed.xml");
    t.transform(new StreamSource(resource("orders-ok.xml")), streamed.toString());
    assertTrue(Files.readString(streamed).contains("<item>A1</item>"));
    assertFalse(OpenFiles.isOpen(streamed));
  }
}

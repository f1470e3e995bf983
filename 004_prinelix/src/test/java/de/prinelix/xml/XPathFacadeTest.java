/*
 * Tests XPathFacade evaluating strings, node lists, single nodes, booleans and numbers relative to
 * the document element, and that a broken or wrongly typed expression throws XmlException.
 */
package de.prinelix.xml;

import static de.prinelix.xml.XmlUtilTest.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XPathFacadeTest {

  private final XPathFacade _xpf = XPathFacade.getInstance();

  @Test
  void evaluatesFromTheDocumentElement() throws Exception {
    Document doc = parse("<a><b>1</b><b>2</b></a>");
    Element root = doc.getDocumentElement();
    // Paths start at the root a, so b[2] selects the second b without naming a.
    assertEquals("2", _xpf.evaluate(doc, "b[2]"));
    assertEquals(2, _xpf.evaluateNodeList(doc, "b").getLength());
    assertEquals("1", _xpf.evaluateNode(doc, "b").getTextContent());
    assertTrue(_xpf.evalBool(root, "count(b) = 2"));
    // sum(b) adds the text values 1 and 2 as numbers, giving 3.0.
    assertEquals(3.0, _xpf.evalNumber(root, "sum(b)"));
  }

  @Test
  void brokenExpressionThrows() throws Exception {
    Document doc = parse("<a/>");
    assertThrows(XmlException.class, () -> _xpf.evaluate(doc, "b["));
    // count(a) is valid XPath but yields a number, so asking for a node list fails.
    assertThrows(XmlException.class, () -> _xpf.evaluateNodeList(doc, "count(a)"));
  }
}

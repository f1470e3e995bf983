package de.braravel.bmu.rule.xmlsec.xalan;

import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xml.security.utils.XPathAPI;
import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.compiler.FunctionTable;
import org.apache.xpath.functions.Function;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wertet die XPath-Ausdrücke der Signatur-Transformationen mit Xalan aus und stellt dabei die
 * Funktion <code>here()</code> bereit, die den Knoten liefert, der den Ausdruck enthält.
 */
public class XalanXPathAPI implements XPathAPI {

    /** Funktionstabelle mit here(), geteilt von allen Instanzen. */
    private static final FunctionTable FUNCTION_TABLE = new FunctionTable();

    static {
        // Registered once in the shared table, so every expression compiled in eval() can call
        // here().
        FUNCTION_TABLE.installFunction("here", FuncHere.class);
    }

    /**
     * Cache of the previous call: the expression text with its compiled form, and the holding node
     * with its context.
     */
    private String _xpathStr;
    private XPath _xpath;
    private Node _xpathNode;
    private XPathContext _context;

    @Override
    public NodeList selectNodeList(Node contextNode, Node xpathnode, String str, Node namespaceNode)
            throws TransformerException {
        return eval(contextNode, xpathnode, str, namespaceNode).nodelist();
    }

    @Override
    public boolean evaluate(Node contextNode, Node xpathnode, String str, Node namespaceNode)
            throws TransformerException {
        return eval(contextNode, xpathnode, str, namespaceNode).bool();
    }

    @Override
    public void clear() {
        // With the cache emptied, the next eval() builds both the context and the expression anew.
        _xpathStr = null;
        _xpath = null;
        _xpathNode = null;
        _context = null;
    }

    /**
     * The compiled expression and the context are kept between calls, since a transform evaluates
     * the same expression once for every node of its input.
     */
    private XObject eval(Node contextNode, Node xpathnode, String str, Node namespaceNode)
            throws TransformerException {
        // Compared by identity, because here() reads the owner object of the context. Another node
        // with equal content still gets a fresh context.
        if (_context == null || _xpathNode != xpathnode) {
            // here() is taken from the owner object of the context.
            _context = new XPathContext(xpathnode);
            _xpathNode = xpathnode;
        }
        // For a document given as namespace node, prefixes are resolved from its root element.
        Node resolverNode = namespaceNode.getNodeType() == Node.DOCUMENT_NODE
                ? ((Document) namespaceNode).getDocumentElement() : namespaceNode;
        // A resolver is made on every call, even when the compiled expression is reused, and is
        // passed to execution as well.
        PrefixResolver prefixResolver = new PrefixResolverDefault(resolverNode);
        // Compiled only when the text differs from that of the previous call.
        if (!str.equals(_xpathStr)) {
            _xpath = new XPath(str, null, prefixResolver, XPath.SELECT, null, FUNCTION_TABLE);
            _xpathStr = str;
        }
        return _xpath.execute(_context, contextNode, prefixResolver);
    }

    /**
     * here(): die Knotenmenge aus dem Attribut bzw. dem Element, das den XPath-Ausdruck enthält.
     */
    public static class FuncHere extends Function {

        private static final long serialVersionUID = 1L;

        @Override
        public XObject execute(XPathContext xctxt) throws TransformerException {
            XNodeSet nodes = new XNodeSet(xctxt.getDTMManager());
            // The owner object is the node given to the XPathContext constructor in eval().
            Node hereNode = (Node) xctxt.getOwnerObject();
            // For an expression in a text node, here() is the element that holds the text.
            if (hereNode != null && hereNode.getNodeType() == Node.TEXT_NODE) {
                hereNode = hereNode.getParentNode();
            }
            // Without an owner node, here() returns an empty node set rather than failing.
            if (hereNode != null) {
                nodes.mutableNodeset().addNode(xctxt.getDTMHandleFromNode(hereNode));
            }
            return nodes;
        }

        /**
         * here() takes no arguments, so it has no variables to fix up.
         */
        @Override
        @SuppressWarnings("rawtypes")
        public void fixupVariables(Vector vars, int globalsSize) {
        }
    }
}

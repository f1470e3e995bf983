/*
 * Evaluates XPath expressions for the rule library through one lazily created instance that holds
 * a JAXP XPathFactory. Each call builds a fresh XPath from that factory under a lock, binds the
 * prefixes from Namespace, evaluates, and casts the result to the type the public method promises.
 * XPathExpressionException reaches the caller unchanged, so callers decide how a bad expression is
 * reported.
 */
package de.braravel.bmu.rule.xpath;

import de.braravel.bmu.rule.schema.Namespace;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Einstieg für alle XPath-Auswertungen der Prüfbibliothek. Die Präfixe werden über
 * {@link Namespace#getNamespaceContext()} aufgelöst; Fehler werden an den Aufrufer weitergereicht.
 */
public final class XPathFassade {

	private static final Log LOGGER = LogFactory.getLog(XPathFassade.class);

	private static XPathFassade _theInstance = null;

	private XPathFactory _xf;

	/**
	 * XPathFactory.newInstance() picks the platform's default object model implementation; the
	 * factory is created once and reused by every evaluation.
	 */
	private XPathFassade() {
		_xf = XPathFactory.newInstance();
	}

	/**
	 * The synchronized method keeps two first callers from building two instances; every later
	 * call takes the lock as well.
	 */
	public static synchronized XPathFassade getInstance() {
		if (_theInstance == null) {
			_theInstance = new XPathFassade();
		}
		return _theInstance;
	}

	/**
	 * XPath objects are not thread-safe, so each evaluation gets its own.
	 */
	private Object eval(Node context, String expression, QName returnType) throws XPathExpressionException {
		XPath xp;
		// The factory is not thread-safe under JAXP, so only creating the XPath is serialized,
		// while the evaluation itself runs without the lock.
		synchronized (_xf) {
			xp = _xf.newXPath();
		}
		xp.setNamespaceContext(Namespace.getNamespaceContext());
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("evaluating '" + expression + "'");
		}
		return xp.evaluate(expression, context, returnType);
	}

	public String evaluate(Node context, String expression) throws XPathExpressionException {
		return (String) eval(context, expression, XPathConstants.STRING);
	}

	public boolean evalBool(Element elem, String expression) throws XPathExpressionException {
		// BOOLEAN yields a Boolean, which is unboxed here; other values are converted by XPath
		// rules, so an expression like count(x) that gives 0 returns false.
		return (Boolean) eval(elem, expression, XPathConstants.BOOLEAN);
	}

	public double evalNumber(Element elem, String expression) throws XPathExpressionException {
		return (Double) eval(elem, expression, XPathConstants.NUMBER);
	}

	public NodeList evaluateNodeList(Node context, String expression) throws XPathExpressionException {
		return (NodeList) eval(context, expression, XPathConstants.NODESET);
	}

	public Node evaluateNode(Document doc, String expression) throws XPathExpressionException {
		return (Node) eval(doc, expression, XPathConstants.NODE);
	}
}

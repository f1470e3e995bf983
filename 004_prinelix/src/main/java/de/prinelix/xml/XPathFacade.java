/*
 * Evaluates XPath expressions on DOM trees through one shared instance. Each call creates a fresh
 * XPath from the shared factory, applies the current namespace context, evaluates the expression
 * as the requested result type and returns it; any failure is logged and rethrown as XmlException.
 * The Document overloads start from the document element.
 */
package de.prinelix.xml;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathFacade
{
	public static final String TEXT_SELECTOR = "text()";
	private static XPathFacade theInstance = null;
	private static Logger _logger = LogManager.getLogger(XPathFacade.class);

	private XPathFactory _xf = null;
	/**
	 * Replaced by setNamespaceContext; the new context applies to every later call on the shared
	 * instance.
	 */
	private NamespaceContext _ctx = new GenericNamespaceContext();
	
	private XPathFacade()
	{
		// The factory is created once; each evaluation asks it for its own XPath, so no XPath
		// object is shared between calls.
		_xf = XPathFactory.newInstance();
	}

	public void setNamespaceContext(NamespaceContext ctx)
	{
		_ctx = ctx;
	}
	/**
	 * Liefert die einzige mögliche Instanz an
	 * @return XPathFacade
	 */
	public static synchronized XPathFacade getInstance()
	{
		if(theInstance == null)
		{
			theInstance = new XPathFacade();
		}

		return theInstance;
	}

	public NodeList evaluateNodeList(Document doc, String expression) 
		throws XmlException
	{
		// The context node is the document element, not the document. For <root><x/></root>, "x"
		// finds the child, while the relative "root/x" finds nothing.
		return evaluateNodeList(doc.getDocumentElement(), expression);
	}

	public NodeList evaluateNodeList(Element root, String expression) 
		throws XmlException
	{
		NodeList retVal = null;
		try
		{
			XPath xp = _xf.newXPath();
			xp.setNamespaceContext(_ctx);
			// A query that matches nothing gives an empty NodeList, not null.
			retVal = (NodeList)xp.evaluate(expression, root, 
					XPathConstants.NODESET);
		}
		catch(Exception ex)
		{
			_logger.error("error evaluating expr=" + expression, ex);
			throw new XmlException(ex, "error evaluating expr=" + expression);
		}
		return retVal;
	}

	public Node evaluateNode(Document doc, String expression) 
		throws XmlException
	{
		return evaluateNode(doc.getDocumentElement(), expression);
	}

	public Node evaluateNode(Element root, String expression) 
		throws XmlException
	{
		Node retVal = null;
		try
		{
			XPath xp = _xf.newXPath();
			xp.setNamespaceContext(_ctx);
			// Gives the first matching node in document order, or null if none matches.
			retVal = (Node)xp.evaluate(expression, root, XPathConstants.NODE);
		}
		catch(Exception ex)
		{
			_logger.error("error evaluating expr=" + expression, ex);
			throw new XmlException(ex, "error evaluating expr=" + expression);
		}
		return retVal;
	}

	public String evaluate(Document doc, String expression) throws XmlException
	{
		return evaluate(doc.getDocumentElement(), expression);
	}

	public String evaluate(Element root, String expression) throws XmlException
	{
		String retVal = null;
		try
		{
			XPath xp = _xf.newXPath();
			xp.setNamespaceContext(_ctx);
			// Gives the string value of the result; an empty node set gives an empty string.
			retVal = (String)xp.evaluate(expression, root, 
					XPathConstants.STRING);
		}
		catch(Exception ex)
		{
			_logger.error("error evaluating expr=" + expression, ex);
			throw new XmlException(ex, "error evaluating expr=" + expression);
		}
		return retVal;
	}

	public boolean evalBool(Element elem, String expression) throws XmlException
	{
		boolean retVal = false;
		try
		{
			XPath xp = _xf.newXPath();
			xp.setNamespaceContext(_ctx);
			// XPath boolean conversion: for example, a non-empty node set is true and an empty one
			// false.
			retVal = (Boolean)xp.evaluate(expression, elem, 
					XPathConstants.BOOLEAN);
		}
		catch(Exception ex)
		{
			_logger.error("error evaluating expr=" + expression, ex);
			throw new XmlException(ex, "error evaluating expr=" + expression);
		}
		return retVal;
	}

	public double evalNumber(Element elem, String expression)
			throws XmlException
	{
		double retVal = 0;
		try
		{
			XPath xp = _xf.newXPath();
			xp.setNamespaceContext(_ctx);
			// A value that is not numeric converts to NaN rather than raising an error.
			retVal = (Double)xp.evaluate(expression, elem, 
					XPathConstants.NUMBER);
		}
		catch(Exception ex)
		{
			_logger.error("error evaluating expr=" + expression, ex);
			throw new XmlException(ex, "error evaluating expr=" + expression);
		}
		return retVal;
		}
}

/*
 * Compiles XSLT stylesheets with Xalan and applies them to DOM documents, producing new DOM trees
 * or output files. prepareTransformation records the stylesheet's base directory, compiles the
 * stylesheet with a factory that carries MyResolver, and wraps the result in a MyTransformer.
 * MyResolver reads that base directory when the stylesheet includes others, loading them from the
 * classpath. The base directory is one instance field, so it reflects the most recent
 * prepareTransformation call.
 */
package de.prinelix.xml;

import de.prinelix.util.Dump;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xalan.processor.TransformerFactoryImpl;
import org.w3c.dom.Document;

public class XalanAdapter
{
	private static XalanAdapter theInstance = null;
	private static Logger _logger = LogManager.getLogger(XalanAdapter.class);
	/**
	 * Read by MyResolver during compilation; set by both public prepareTransformation methods.
	 */
	private String _xsltBaseDir = null;

	/* MyResolver löst includes auf */
	public class MyResolver implements URIResolver
	{
		/**
		 * Joins the base directory and href and loads the result from the classpath; base "/xsl"
		 * and href "common.xsl" give "/xsl/common.xsl". If nothing is found it returns null, which
		 * leaves the processor to resolve href on its own. The base argument is only logged.
		 */
		@Override
		public Source resolve(String href, String base)
				throws TransformerException
		{
			Source src = null;
			_logger.debug("<resolve> href=" + href + ", base=" + base);

			String name = _xsltBaseDir + "/" + href;

			InputStream is = XalanAdapter.class.getResourceAsStream(name);
			if(is != null)
			{
				src = new StreamSource(is);
				_logger.debug("<resolve> source found: " + name);
			}
			else
			{
				_logger.debug("<resolve> source not found: " + name);
			}
			
			return src;
		}
	}

	private XalanAdapter()
	{
	}

	public static synchronized XalanAdapter getInstance()
	{
		if (theInstance == null)
		{
			theInstance = new XalanAdapter();
		}
		return theInstance;
	}

	public void setDebug()
	{
		TransformerFactory.newInstance().setErrorListener(new MyTrace());
	}

	public synchronized MyTransformer prepareTransformation(InputStream is, String xslBaseDir) throws XmlException
	{
		// Must be set before compiling, since includes are resolved during compilation.
		_xsltBaseDir = xslBaseDir;
		StreamSource stylesheet = new StreamSource(is);
		return prepareTransformation(stylesheet);
	}
	
	public synchronized MyTransformer prepareTransformation(String xslName) throws XmlException
	{
		File xsl = new File(xslName);
		_xsltBaseDir = xsl.getParent();
		StreamSource stylesheet = new StreamSource(xslName);
		// Sets the system ID so the processor has a base for references it resolves itself.
		stylesheet.setSystemId(xslName);
		
		return prepareTransformation(stylesheet);
	}
	
	private MyTransformer prepareTransformation(StreamSource stylesheet) throws XmlException
	{
		// The default factory may not be Xalan's; the fallback names the Xalan class directly, and
		// the null class loader means the context class loader is used.
		TransformerFactory factory = TransformerFactory.newInstance(); // xalan
		if (!(factory instanceof TransformerFactoryImpl))
		{
			_logger.warn("Unexpected TransformerFactory implementation: "
					+ factory.getClass().getName());
			factory = TransformerFactory.newInstance(
					"org.apache.xalan.processor.TransformerFactoryImpl",
					null);
		}

		// The transform methods use DOMSource and DOMResult, so a factory without both features is
		// rejected.
		if (factory.getFeature(DOMSource.FEATURE)
				&& factory.getFeature(DOMResult.FEATURE))
		{
			// Set before newTransformer because includes are read while the stylesheet compiles.
			factory.setURIResolver(new MyResolver());
			Transformer t = null;
			try
			{
				t = factory.newTransformer(stylesheet);
			}
			catch (TransformerConfigurationException e)
			{
				throw new XmlException(e, "TransformerConfigurationException: "
						+ e.getMessage());
			}
			Dump.getInstance().dumpProperties(t.getOutputProperties());
			return new MyTransformer(t);
		}
		else
		{
			throw new XmlException("Invalid TransformerFactory");
		}
	}

	/**
	 * Compiles the stylesheet anew on every call; use prepareTransformation and MyTransformer to
	 * reuse one compiled stylesheet.
	 */
	public Document transform(Document in, String xslName) throws XmlException
	{
		MyTransformer t = prepareTransformation(xslName);
		DOMSource input = new DOMSource(in);
		DOMResult output = new DOMResult();
		try
		{
			t._t.transform(input, output);
		}
		catch (TransformerException e)
		{
			throw new XmlException(e, "TransformerException: " + e.getMessage());
		}

		// With no node given, DOMResult receives a new document from the transformer, so the
		// result is cast to Document.
		return (Document) output.getNode();
	}

	/* MyTransformer, das eigentliche Transformationsobjekt */
	public class MyTransformer
	{
		/**
		 * Compiled transformer; also read directly by XalanAdapter.transform.
		 */
		private Transformer _t;

		private MyTransformer(Transformer t)
		{
			_t = t;
		}

		public String getOutputMethod()
		{
			return _t.getOutputProperty(OutputKeys.METHOD);
		}

		public void setParameter(String name, Object value)
		{
			// Parameters stay set on this transformer and apply to every later transform call.
			_t.setParameter(name, value);
		}

		public Document transform(Document in) throws XmlException
		{
			DOMSource input = new DOMSource(in);
			DOMResult output = new DOMResult();
			try
			{
				_t.transform(input, output);
			}
			catch (TransformerException e)
			{
				throw new XmlException(e, "TransformerException: "
						+ e.getMessage());
			}

			return (Document) output.getNode();
		}

		/**
		 * out is a file path; an existing file is overwritten.
		 */
		public void transform(Document in, String out) throws XmlException
		{
			DOMSource input = new DOMSource(in);
			StreamResult output = null;
			try
			{
				output = new StreamResult(new FileOutputStream(out));
			}
			catch (FileNotFoundException e)
			{
				throw new XmlException(e, "FileNotFoundException: "
						+ e.getMessage());
			}
			// the file stream is closed after the transformation, also when it fails
			try (OutputStream os = output.getOutputStream())
			{
				_t.transform(input, output);
			}
			catch (TransformerException e)
			{
				throw new XmlException(e, "TransformerException: "
						+ e.getMessage());
			}
			catch (IOException e)
			{
				throw new XmlException(e, "IOException: " + e.getMessage());
			}
		}

		public void transform(StreamSource in, String out) throws XmlException
		{
			StreamResult output = null;
			try
			{
				output = new StreamResult(new FileOutputStream(out));
			}
			catch (FileNotFoundException e)
			{
				throw new XmlException(e, "FileNotFoundException: "
						+ e.getMessage());
			}
			// the file stream is closed after the transformation, also when it fails
			try (OutputStream os = output.getOutputStream())
			{
				_t.transform(in, output);
			}
			catch (TransformerException e)
			{
				throw new XmlException(e, "TransformerException: "
						+ e.getMessage());
			}
			catch (IOException e)
			{
				throw new XmlException(e, "IOException: " + e.getMessage());
			}
		}
	}

	/**
	 * Only logs; because no method rethrows, the processor is not stopped by these reports.
	 */
	private class MyTrace implements ErrorListener
	{
		@Override
		public void warning(TransformerException exception)
				throws TransformerException
		{
			_logger.warn("Warning: " + exception);
		}

		@Override
		public void error(TransformerException exception)
				throws TransformerException
		{
			_logger.error("Error: " + exception);
		}

		@Override
		public void fatalError(TransformerException exception)
				throws TransformerException
		{
			_logger.fatal("Fatal: " + exception);
		}

	}
}

/*
 * Static helpers that parse, save, stringify and XSLT-transform DOM documents, and that make
 * random ids. Builders and transformers come from one lazily created DocumentBuilderFactory and
 * one TransformerFactory, each kept in a static field. Every call still gets its own builder or
 * transformer, so output settings made in save do not carry over to other calls. Parse, save and
 * string failures are logged and rethrown as XmlException with the same message.
 */
package de.prinelix.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlUtil
{
	
	private static final Logger _logger =LogManager.getLogger(XmlUtil.class);
	
	private static DocumentBuilderFactory _dbFactory = null;

	private static TransformerFactory _tfFactory = null;

	private static Random random = new Random();
	
	/**
	 * Namespace-aware builder from one shared factory. The method is synchronized, so concurrent
	 * first calls make one factory and use it only after it is set up.
	 */
	public static synchronized DocumentBuilder getDocumentBuilder() throws XmlException {
		DocumentBuilder db = null;
		
		if (_dbFactory == null) {
			_dbFactory = DocumentBuilderFactory.newInstance();
			_dbFactory.setNamespaceAware(true);
			// external entities are not resolved
			try
			{
				_dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				_dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e)
			{
				_logger.warn("Externe Entitaeten konnten nicht deaktiviert werden", e);
			}
		}
		
		synchronized (_dbFactory)
		{
		try
		{
			db = _dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e)
		{
			_logger.error("Fehler beim Erzeugen des DocumentBuilder",e);
			throw new XmlException(e, "Fehler beim Erzeugen des DocumentBuilder");
		}	
		}
		return db;
	}

	/**
	 * Synchronized like getDocumentBuilder. The factory keeps its default settings, and each call
	 * returns a new identity transformer, since newTransformer is called without a stylesheet.
	 */
	public static synchronized Transformer getTransformer() throws XmlException {
		Transformer tf = null ;
		
		if (_tfFactory == null)
			_tfFactory = TransformerFactory.newInstance();
			
		synchronized (_tfFactory)
		{	
		try {
			tf = _tfFactory.newTransformer();
		} catch (TransformerConfigurationException e) {
			_logger.error("Fehler beim Erzeugen des Transformers",e);
			throw new XmlException(e, "Fehler beim Erzeugen des Transformers");
		}
		}	
		return tf;
	}

	/**
	 * Namespace-aware parse with external entities disabled, as set up on the shared factory; any
	 * exception, not only IO or SAX ones, is wrapped.
	 */
	public static Document parse(File file) throws XmlException
	{
		Document doc = null;
		DocumentBuilder db = getDocumentBuilder();
		try
		{
			doc = db.parse(file);
		} catch (Exception e)
		{
			_logger.error("Fehler beim Parsen der Datei: " + file.getAbsolutePath(),e);
			throw new XmlException(e, "Fehler beim Parsen der Datei: " + file.getAbsolutePath());
		}
		return doc;
	}

	public static Document parse(InputSource is) throws XmlException
	{
		Document doc = null;
		DocumentBuilder db = getDocumentBuilder();
		try
		{
			doc = db.parse(is);
		} catch (Exception e)
		{
			_logger.error("Fehler beim Parsen der InputSource",e);
			throw new XmlException(e, "Fehler beim Parsen der InputSource");
		}
		return doc;
	}

	public static void save(Document doc, File file) throws XmlException
	{
		save(doc, file, "UTF-8", false);
	}
	
	public static void save(Document doc, File file, boolean indent) throws XmlException
	{
		save(doc, file, "UTF-8", indent);
	}
	
	public static void save(Document doc, File file, String encoding) throws XmlException
	{
		save(doc, file, encoding, false);
	}

	/**
	 * Creates or overwrites file. The encoding goes into the output properties, so the transformer
	 * both encodes the bytes and declares that encoding. The stream is closed in finally even on
	 * failure; a close failure is only logged, and the method then returns normally.
	 */
	public static void save(Document doc, File file, String encoding, boolean indent) throws XmlException
	{
		Transformer tf = getTransformer();
		FileOutputStream fos = null;

		try
		{
			tf.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			tf.setOutputProperty(OutputKeys.ENCODING, encoding);
			fos = new FileOutputStream(file);
			tf.transform(new DOMSource(doc), new StreamResult(fos));
		} catch (Exception e)
		{
			_logger.error("Fehler beim Speichern der Datei: " + file.getAbsolutePath(),e);
			throw new XmlException(e, "Fehler beim Speichern der Datei: " + file.getAbsolutePath());
		} finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				} catch (IOException e)
				{
					_logger.error("Fehler beim Schreiben der Datei: " + file.getAbsolutePath(),e);
				}
			}
		}
	}
		
	/**
	 * Returns 15 characters. The alphabet has 63 characters: indices 0 to 52 are the 26 lower-case
	 * letters, the 26 upper-case letters and the underscore, and 53 to 62 are the digits.
	 * nextInt(53) limits the first position to those first 53, so every id can start an XML name.
	 */
	public static String generateID()
	{
		String allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_0123456789";
		StringBuffer buf = new StringBuffer();
		int charCount = allowedChars.length();
		
		for (int count = 0; count < 15 ; count++)
		{
			int index = 0;
			// the first character is never a digit
			if (count == 0)
				index = random.nextInt(53);
			else
				index = random.nextInt(charCount);
			buf.append(allowedChars.charAt(index));		
		}	
		return buf.toString();
	}

	/**
	 * Runs the stylesheet read from xslStream on inputDoc, with xslBaseDir passed along to
	 * XalanAdapter. Each map entry becomes a stylesheet parameter and is logged at debug level; a
	 * null map runs the stylesheet without parameters.
	 */
	public static Document transform(Document inputDoc, InputStream xslStream, String xslBaseDir, Map<String, Object> params) throws XmlException
	{
		XalanAdapter.MyTransformer t = XalanAdapter.getInstance().prepareTransformation(xslStream, xslBaseDir);
		if (params != null)
		{
			for (Iterator<String> keyIter = params.keySet().iterator(); keyIter.hasNext(); )
			{	
				String key = keyIter.next();
				Object objVal = params.get(key);
				_logger.debug(key + "=" + objVal);
				t.setParameter(key,objVal);
			}
		}
		return t.transform(inputDoc);
	}

	/**
	 * Same as the stream variant, but the stylesheet is given by the absolute path of xslFile.
	 */
	public static Document transform(Document inputDoc, File xslFile, Map<String, Object> params) throws XmlException
	{
		XalanAdapter.MyTransformer t = XalanAdapter.getInstance().prepareTransformation(xslFile.getAbsolutePath());
		if (params != null)
		{
			for (Iterator<String> keyIter = params.keySet().iterator(); keyIter.hasNext(); )
			{	
				String key = keyIter.next();
				Object objVal = params.get(key);
				_logger.debug(key + "=" + objVal);
				t.setParameter(key,objVal);
			}
		}
		return t.transform(inputDoc);
	}

	/**
	 * Unlike save, this sets no output properties, so indentation and encoding follow the
	 * transformer defaults; the result is the whole StringWriter content.
	 */
	public static String getDocAsString(Document doc) throws XmlException
	{
		String retVal = null;
		Transformer tf = getTransformer();
		StreamResult sr = new StreamResult(new StringWriter());
		
		try
		{
			tf.transform(new DOMSource(doc), sr);
			retVal = sr.getWriter().toString();
		} catch (TransformerException e)
		{
			_logger.error("Transformation fehlgeschlagen",e);
			throw new XmlException(e,"Transformation fehlgeschlagen");
		}

		return retVal;
	}
}

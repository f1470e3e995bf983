/*
 * Validates XML against W3C XML Schemas and caches each compiled schema under its name, which the
 * public methods pass as the schema file's absolute path. The single shared instance builds a
 * SchemaFactory that uses a local resource resolver and an error handler that adds errors and
 * warnings to the instance's lists. Each public validate call sets the schema root directory to
 * the schema file's parent, fetches or compiles the schema, and runs a fresh Validator over a
 * namespace-aware SAX source read from a file or over a DOM tree. When errors are processed, each
 * error is logged; for cvc-type.3.1.3 messages the bad value is traced through XPathFacade to ID
 * nodes near it, and an XmlValidationException then carries the error list.
 */
package de.prinelix.xml;

import de.prinelix.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class SchemaValidator
{
	public static final String[] ID_XS_DTD =
	{ "-//W3C//DTD XMLSchema 200102//EN", "/de/prinelix/xml/XMLSchema.dtd" };
	/**
	 * Set by SchemaResolver to the parent of the last file it resolved, and used as its second
	 * lookup directory, so a relative include inside a nested schema can find its siblings.
	 */
	private static File _schemaDir = null;

	public class SchemaResolver implements LSResourceResolver 
	{
		/**
		 * Resolves only when _resolveLocal is set; otherwise it returns null, which lets the
		 * factory load the resource itself. Lookup order: root dir plus systemId, then the last
		 * resolved schema's directory plus systemId, then root dir plus the path part of systemId
		 * read as a URL. For example, systemId "types/common.xsd" with root /xsd tries
		 * /xsd/types/common.xsd first. A systemId that is not a URL makes new URL throw in the
		 * third step; the catch logs it and null is returned.
		 */
		@Override
		public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) 
		{
			LSInput lsi = null;
			_logger.debug("<resolveResource> type=" + type +
					", namespaceURI=" + namespaceURI + ", publicID=" + publicId +
					", systemID=" + systemId + ", baseURI=" + baseURI +
					", resolveLocal=" + _resolveLocal);
			
			if(_resolveLocal)
			{
				// check, whether resource exists in root dir or in schema dir
				File f = new File(_schemaRootDir, systemId);
				try
				{ 
					if(!f.exists())
					{
						f = new File(_schemaDir, systemId);
						if(!f.exists())
						{
							f = new File(_schemaRootDir, new URL(systemId).getPath());
						}
					}
					
					if(f.exists())
					{
						// Remember this directory for the next relative lookup.
						_schemaDir = f.getParentFile();
						FileInputStream is = new FileInputStream(f);
						// If initialize found no LS implementation, _domImplLS is null, this call
						// throws, and the catch logs the error and returns null.
						lsi = _domImplLS.createLSInput();
						lsi.setByteStream(is);
					}
					else
					{
						_logger.warn("Datei nicht gefunden: " + f.getAbsolutePath());
					}
				}
				catch(Exception e)
				{
					_logger.error("Fehler beim Laden von " + systemId, e);
				}
			}
			
			return lsi;
		}
	}


	private static final Logger _logger = LogManager.getLogger(SchemaValidator.class);
	private static final String SCHEMA_RESOURCE_ROOT = "/de/prinelix/res/xsd/";
	private static SchemaValidator _theInstance = null;
	private SchemaFactory _schemaFactory = null;
	/**
	 * Defaults to the working directory until setSchemaRootDir replaces it.
	 */
	private File _schemaRootDir = new File(System.getProperty("user.dir"));
	/**
	 * Entries are added on successful compilation only and are never removed, so a schema changed
	 * on disk is not reloaded.
	 */
	private Map<String, Schema> _schemaMap = new HashMap<String, Schema>();
	/**
	 * Filled by ValidationErrorHandler both while schemas compile and while documents validate;
	 * cleared at the start of each validation.
	 */
	private List<SAXParseException> _errorList = new ArrayList<SAXParseException>();
	private List<SAXParseException> _warningList = new ArrayList<SAXParseException>();

	private DOMImplementationLS _domImplLS = null;

	private boolean _resolveLocal = false;

	// Singleton
	private SchemaValidator(boolean resolveLocal)
	{
		_resolveLocal = resolveLocal;
	}

	/**
	 * The resolveLocal flag takes effect only on the first call; later calls return the existing
	 * instance and ignore the argument.
	 */
	public static SchemaValidator getInstance(boolean resolveLocal)
	{
		if (_theInstance == null)
		{
			_theInstance = new SchemaValidator(resolveLocal);
			_theInstance.initialize();
		}
		return _theInstance;
	}

	private void initialize()
	{
		_schemaFactory = SchemaFactory
				.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);
		// The resolver and handler must be in place before any schema is compiled, because
		// includes and errors arise inside newSchema.
		_schemaFactory.setResourceResolver(new SchemaResolver());
		_schemaFactory.setErrorHandler(new ValidationErrorHandler());

		// Sets a JVM-wide property that makes DOMImplementationRegistry look up the Xerces DOM
		// implementation source.
		System.setProperty("org.w3c.dom.DOMImplementationSourceList", 
				"org.apache.xerces.dom.DOMImplementationSourceImpl");

		try 
		{
			DOMImplementationRegistry registry =
					DOMImplementationRegistry.newInstance();

			// Asks for an implementation with the "LS" (load and save) feature, which
			// SchemaResolver needs for createLSInput.
			DOMImplementation impl = 
					registry.getDOMImplementation("XML 1.0 LS");
			if(impl == null)
			{
				_logger.error("DOM3 implementation not found!");
			}
			else
			{
				_domImplLS = (DOMImplementationLS)impl;
			}
		} 
		catch (Exception e) 
		{
			_logger.error("Fehler beim Initialisieren des Schemavalidator", e);
		}

		_logger.debug("<initialize> done!");
	}

	/**
	 * Accepts only an existing directory; anything else is logged and raised as XmlException,
	 * leaving the old root unchanged.
	 */
	public void setSchemaRootDir(String rootDir) throws XmlException
	{
		File file = new File(rootDir);
		if (file.exists() && file.isDirectory())
		{
			_schemaRootDir = file;
		}
		else
		{
			_logger.error("error setting schema root dir " + rootDir);
			throw new XmlException("error setting schema root dir " + rootDir);
		}
	}

	/**
	 * Compiles a schema once per name and serves later calls from _schemaMap; a compile failure is
	 * rethrown as XmlException and nothing is cached.
	 */
	private Schema getSchema(String schemaName) throws XmlException
	{
		Schema schema = _schemaMap.get(schemaName);
		if (schema == null)
		{
			Source source = getSchemaSource(schemaName);
			if (source == null)
			{
				_logger.error("error getting schema source");
				throw new XmlException("Error getting schema source");
			}
			else
			{
				try
				{
					schema = _schemaFactory.newSchema(source);
					_schemaMap.put(schemaName, schema);
				}
				catch (SAXException ex)
				{
					_logger.error("Error creating schema", ex);
					throw new XmlException(ex, "Error creating schema");
				}
			}
		}
		return schema;
	}

	/**
	 * Builds a namespace-aware SAX reader with external general and parameter entities and
	 * external DTD loading switched off, so the document is read without fetching those. The file
	 * stream is opened here, and FileNotFoundException goes to the caller.
	 */
	private static Source createFileSource(File file) throws XmlException, FileNotFoundException
	{
		XMLReader reader;
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader = spf.newSAXParser().getXMLReader();
		}
		catch (ParserConfigurationException ex)
		{
			throw new XmlException(ex, "Error creating XML reader");
		}
		catch (SAXException ex)
		{
			throw new XmlException(ex, "Error creating XML reader");
		}
		return new SAXSource(reader, new InputSource(new FileInputStream(file)));
	}

	public synchronized boolean validateIDNode(File file, File schemaFile, String idNodeName) throws XmlException, FileNotFoundException
	{
		setSchemaRootDir(schemaFile.getParent());
		// the schema is loaded before the file is opened, so a broken schema leaves no stream open
		getSchema(schemaFile.getAbsolutePath());

		Source fileSource = createFileSource(file);
		
		// processErrors is true, so validation errors throw XmlValidationException instead of
		// returning false.
		return validate(fileSource, schemaFile.getAbsolutePath(), idNodeName, 
				file.getAbsolutePath(), true);
	}

	/**
	 * processErrors is false, so errors give false instead of an exception; any XmlException,
	 * including a bad schema directory, is caught here and also gives false.
	 */
	public synchronized boolean validate(Document doc, File schemaFile, String fileName) 
	{
		boolean valid = false;
		try
		{
			setSchemaRootDir(schemaFile.getParent());
			valid = validate(new DOMSource(doc), schemaFile.getAbsolutePath(), 
					null, fileName, false);
		}
		catch(XmlException e) { }
		return valid;
	}

	/**
	 * Same flow as validateIDNode without an ID node, so the cvc-type.3.1.3 lookup is skipped.
	 */
	public synchronized boolean validate(File file, File schemaFile) throws XmlException, FileNotFoundException
	{
		setSchemaRootDir(schemaFile.getParent());
		getSchema(schemaFile.getAbsolutePath());

		Source fileSource = createFileSource(file);
		
		return validate(fileSource, schemaFile.getAbsolutePath(), null, 
				file.getAbsolutePath(), true);
	}

	/**
	 * Shared core of the public methods. The result is true only if the handler saw no error. A
	 * fatal error is thrown by the handler as SAXException and becomes an XmlException here.
	 */
	private boolean validate(Source source, String schemaName, String idNodeName, 
			String fileName, boolean processErrors) 
					throws XmlException
	{
		boolean valid = false;
		Document doc = null;

		// get schema
		Schema schema = getSchema(schemaName);

		if (schema != null)
		{
			// get validator
			synchronized (schema)
			{
				Validator validator = schema.newValidator();
				try
				{
					// validate
					_errorList.clear();
					_warningList.clear();

					// A new handler per run, writing into the same instance lists.
					validator.setErrorHandler(new ValidationErrorHandler());
					validator.validate(source);

					// evaluate validation result					
					valid = _errorList.size() == 0;
					if (processErrors && _errorList.size() > 0)
					{
						_logger
								.error("***************** Schema validation failed *****************");

						if (fileName != null)
						{
							_logger.error("Xml-File: " + fileName);
							// Re-parses the file from disk so that the XPath lookup below has a
							// DOM to search.
							doc = XmlUtil.parse(new File(fileName));
						};

						_logger.error("Schema-File: " + schemaName);
						for (int i = 0; i < _errorList.size(); i++)
						{
							SAXParseException exc = _errorList.get(i);
							String msg = exc.getMessage();
							_logger.error("Error in line:"
									+ exc.getLineNumber()
									+ ", column:"
									+ exc.getColumnNumber()
									+ ", message:"
									+ exc.getMessage());

							if (doc != null && idNodeName != null
									&& msg.startsWith("cvc-type.3.1.3"))
							{
								// Pulls the first quoted value and the second quoted name out of
								// the message. For a message shaped like "cvc-type.3.1.3: The
								// value 'abc' of element 'foo' is not valid.", val becomes abc and
								// elem becomes foo. The other cvc-type messages do not name a
								// value and an element in this order, so they are not looked up.
								String tmp = msg.substring(msg.indexOf('\'') + 1);
								String val = tmp.substring(0, tmp.indexOf('\''));
								tmp = tmp.substring(tmp.indexOf('\'') + 1);
								tmp = tmp.substring(tmp.indexOf('\'') + 1);
								String elem = tmp.substring(0, tmp.indexOf('\''));
								String xPath = "//*[descendant::" + elem + "[child::text()='" 
										+ val + "']]/" + idNodeName;
								NodeList nl = XPathFacade.getInstance().evaluateNodeList(
										doc, xPath);
								StringBuffer context = new StringBuffer();
								for (int j = 0; j < nl.getLength(); j++)
								{
									Node node = nl.item(j);
									// Only nodes with content are reported, each as name=first
									// child value, joined by ", ", for example "id=17, id=18".
									if (node.hasChildNodes())
									{
										if (context.length() > 0)
										{
											context.append(", ");
										}
										context.append(node.getNodeName() + "="
												+ node.getFirstChild().getNodeValue());
									}
								}
								_logger.error("*** " + context.toString() + " ***");
							}
						}
						_logger
								.error("************************************************************");

						throw new XmlValidationException("Schema validation failed,"
								+ " errors: "
								+ _errorList.size()
								+ ", warnings: "
								+ _warningList.size(), _errorList);
					}

					if (_warningList.size() > 0)
					{
					}
				}
				catch (SAXException ex)
				{
					_logger.error("Error validating doc with schema " + schemaName);
					throw new XmlException(ex, "Error validating doc with schema " + schemaName);
				}
				catch (IOException ex)
				{
					_logger.error("IO-Error when validating with schema " + schemaName);
					throw new XmlException(ex, "IO-Error when validating with schema " + schemaName);
				}
			}
			return valid;
		}
		else
		{
			_logger.error("schema is null!");
			throw new XmlException("schema is null!");
		}
	}

	/**
	 * Adds ".xsd" when missing, then looks for that path on the file system (relative paths
	 * resolve against the working directory). If no file exists there, it opens a classpath
	 * resource under SCHEMA_RESOURCE_ROOT instead; for example, "orders" becomes "orders.xsd" and
	 * then "/de/prinelix/res/xsd/orders.xsd".
	 */
	private Source getSchemaSource(String schemaName)
	{
		Source source = null;

		// prüfen, ob es eine Datei mit dem passenden Namen gibt,
		// sonst aus dem Jar laden
		String schemaFileName = schemaName;
		if (!schemaFileName.endsWith(".xsd"))
		{
			schemaFileName += ".xsd";
		}

		File schemaFile = new File(schemaFileName);
		if (schemaFile.exists())
		{
			source = new StreamSource(schemaFile);
			_logger.info("schema loaded from filesystem: "
					+ schemaFile.getAbsolutePath());
		}
		else
		{
			InputStream resourceStream = SchemaValidator.class
					.getResourceAsStream(SCHEMA_RESOURCE_ROOT + schemaFileName);
			source = new StreamSource(resourceStream);
			_logger.info("schema loaded from jar: " + schemaFileName);
		}

		return source;
	}

	/**
	 * Returns the live list, whose contents are replaced by the next validation.
	 */
	public List<SAXParseException> getErrorList()
	{
		return _errorList;
	}

	/**
	 * Errors and warnings are only collected so that validation continues past them; a fatal error
	 * is logged and rethrown, which ends the current compile or validation.
	 */
	private class ValidationErrorHandler implements ErrorHandler
	{

		@Override
		public void error(SAXParseException exception) throws SAXException
		{
			_errorList.add(exception);
		}

		@Override
		public void fatalError(SAXParseException exception) throws SAXException
		{
			_logger.fatal(exception.getMessage());
			throw exception;
		}

		@Override
		public void warning(SAXParseException exception) throws SAXException
		{
			_warningList.add(exception);
		}

	}

	/**
	 * Manual run with local resolution switched on. The root directory set here is replaced inside
	 * validateIDNode by the schema file's parent.
	 */
	public static void main(String[] args)
	{
		// Test
		String xmlFilePath   = "c:/temp/ACS_CNG_NI_00314_fehler.txt.xml";
		String schemaRootPath = "c:/java/workspace/mbs_sun/mbs_transform/xsd";
		String schemaName    = "c:/java/workspace/mbs_sun/mbs_transform/xsd/ABFKPF-ENSN.xsd";
		LogUtils.initLogging(Level.INFO);

		File xmlFile = new File(xmlFilePath);
		File schemaFile = new File(schemaName);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);

			SchemaValidator sv = SchemaValidator.getInstance(true);
			sv.setSchemaRootDir(schemaRootPath);
			boolean valid = sv.validateIDNode(xmlFile, schemaFile, "en_nr");

			_logger.info(xmlFile.getAbsolutePath() + " is "
					+ (valid ? "valid" : "not valid"));

		}
		catch (Exception ex)
		{
			_logger.error("error validating " + xmlFilePath + " with schema " + schemaName, ex);
		}

	}
}

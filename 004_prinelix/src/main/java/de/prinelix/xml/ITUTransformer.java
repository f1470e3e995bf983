/*
 * Runs XSLT transformations on DOM documents through a single shared instance that caches one
 * compiled Transformer per stylesheet name. On first use of a name, the stylesheet is read from
 * the configurable root directory if the file exists there, otherwise from the classpath under
 * XSLT_RESOURCE_ROOT. transform applies the caller's parameters to the cached transformer and
 * returns the result as a new Document. main is a standalone run that parses a file, transforms
 * it, validates the output and writes it to a temp file.
 */
package de.prinelix.xml;

import de.prinelix.util.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/** caches XSLT transformers loaded from filesystem or jar */
public class ITUTransformer{
	private static final Logger _logger = LogManager.getLogger(ITUTransformer.class);
	private static final String XSLT_RESOURCE_ROOT = "/de/prinelix/res/xslt/";
	/**
	 * Created lazily on the first getInstance call.
	 */
	private static ITUTransformer _theInstance = null;

	/**
	 * Defaults to the process working directory until setXsltRootDir replaces it.
	 */
	private File _xsltRootDir = new File(System.getProperty("user.dir"));

	/**
	 * Keyed by the name exactly as passed to transform, so "x" and "x.xslt" get separate cache
	 * entries for the same stylesheet.
	 */
	private Map<String, Transformer> _transformerMap = new HashMap<String, Transformer>();

	private TransformerFactory _transformerFactory = TransformerFactory.newInstance();

	/** creates an instance of {@link ITUTransformer} */
	private ITUTransformer(){
	}

	/** returns the singleton instance of {@link ITUTransformer} */
	public static ITUTransformer getInstance(){
		if (_theInstance == null){
			_theInstance = new ITUTransformer();
		}
		return _theInstance;
	}

	/** sets the optional xslt root dir. It should only be set if xslt should be loaded from different filesystem location than from jar. */
	public void setXsltRootDir(String rootDir) throws XmlException{
		File file = new File(rootDir);
		// Only an existing directory is accepted; otherwise the previous root stays in effect and
		// XmlException is thrown.
		if (file.exists() && file.isDirectory()){
			_xsltRootDir = file;
		} else{
			_logger.error("error setting xslt root dir " + rootDir);
			throw new XmlException("error setting xslt root dir " + rootDir);
		}
	}

	/**
	 * Looks up or builds the transformer for xsltName, sets every entry of params as a stylesheet
	 * parameter, and returns the transformed document. params must not be null, because its key
	 * set is read unconditionally. Failures to load, compile or run the stylesheet become
	 * XmlException.
	 */
	public synchronized Document transform(Document inputDoc, String xsltName, Map<String, Object> params) throws XmlException{
		Document doc = null;

		// The cache is a plain HashMap; the method is synchronized, so parallel threads neither
		// corrupt it nor build a transformer twice.
		Transformer tf = _transformerMap.get(xsltName);
		if (tf == null){
			Source source = getTransformerSource(xsltName);
			if (source == null){
				_logger.error("error getting transformer source");
				throw new XmlException("Error getting transformer source");
			}

			try{
				// Only a successfully compiled transformer is cached, so a failing stylesheet is
				// reloaded and recompiled on each call.
				tf = _transformerFactory.newTransformer(source);
				_transformerMap.put(xsltName, tf);
			}
			catch (TransformerConfigurationException ex){
				_logger.error("Error creating transformer", ex);
				throw new XmlException(ex, "Error creating transformer");
			}
		}

		if (tf != null){
			synchronized (tf){
				// A cached transformer keeps the parameters and settings of the previous call, so
				// both are wiped before this call's parameters are set.
				tf.clearParameters();
				tf.reset();
				Iterator<String> keyIter = params.keySet().iterator();
				String key;
				while (keyIter.hasNext()){
					key = keyIter.next();
					tf.setParameter(key, params.get(key));
				}

				try{
					DOMResult dr = new DOMResult();
					tf.transform(new DOMSource(inputDoc), dr);
					// A DOMResult created without a node receives a new Document built by the
					// transformer.
					doc = (Document)dr.getNode();
				}
				catch (TransformerException ex){
					_logger.error("Error transforming doc with xslt " + xsltName);
					throw new XmlException(ex, "Error transforming doc with xslt " + xsltName);
				}
			}
		} else{
			_logger.error("schema is null!");
			throw new XmlException("schema is null!");
		}


		return doc;
	}

	/**
	 * Resolves xsltName against the file system first and the classpath second. Example:
	 * "import/a" becomes "import/a.xslt", looked up as that file under _xsltRootDir, then as the
	 * resource XSLT_RESOURCE_ROOT + "import/a.xslt".
	 */
	private Source getTransformerSource(String xsltName){
		Source source = null;
		String xsltFileName = xsltName;
		if (!xsltFileName.endsWith(".xslt")){
			xsltFileName += ".xslt";
		}
		File xsltFile = new File(_xsltRootDir, xsltFileName);
		// A file under the root directory takes precedence over a stylesheet with the same name
		// inside the jar.
		if (xsltFile.exists()){
			source = new StreamSource(xsltFile);
			_logger.info("xslt loaded from filesystem: " + xsltFile.getAbsolutePath());
		} else{
			// If the resource does not exist, the stream is null and the StreamSource has nothing
			// to read.
			InputStream resourceStream = ITUTransformer.class.getResourceAsStream(XSLT_RESOURCE_ROOT + xsltFileName);
			source = new StreamSource(resourceStream);
			_logger.info("xslt loaded from jar: " + xsltFileName);
		}
		return source;
	}

	/**
	 * Namespace-aware builder with external general and parameter entities, XInclude and
	 * entity-reference expansion turned off. Only main uses it.
	 */
	private DocumentBuilder getDocumentBuilder() throws ParserConfigurationException{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// external entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Standalone run: sets the XSLT root, parses the input file, transforms it with no parameters,
	 * validates the result against an XSD from the schema directory, and logs whether it is valid.
	 */
	public static void main(String[] args){
		String xmlFilePath = "e:/Projekte/Asys/BMU/v1.03/sinnvolle BMU-Dokumente/Entsorgungsnachweise/en_erz_ent_signiert_beh.xml";
		String xsltRootPath = "e:/ASYS5 e1/acs/extern/xslt/";
		String schemaRootPath = "e:/ASYS5 e1/acs/extern/xsd/";
		String xsltName = "import/BMU-XML/ABFKPF-ENSN.xslt";
		String schemaName = "ABFKPF-ENSN.xsd";

		LogUtils.initLogging(Level.INFO);

		File xmlFile = new File(xmlFilePath);
		try{
			ITUTransformer tf = ITUTransformer.getInstance();
			tf.setXsltRootDir(xsltRootPath);
			DocumentBuilder db = tf.getDocumentBuilder();

			Document doc = db.parse(xmlFile);

			Map<String, Object> params = new HashMap<String, Object>();

			Document resultDoc = tf.transform(doc, xsltName, params);

			SchemaValidator validator = SchemaValidator.getInstance(true);
			validator.setSchemaRootDir(schemaRootPath);
			boolean valid = validator.validate(resultDoc, new File(schemaRootPath, schemaName), null);
			_logger.info("transformation result is " + (valid ? "valid" : "not valid!"));

			// The serialised result goes to a new file in the system temp directory and is not
			// deleted afterwards.
			File resultFile = File.createTempFile("_transformed", ".xml");

			// A transformer built without a stylesheet copies the DOM unchanged, so it is used
			// here only to serialise the result to the file.
			Transformer tfOut = TransformerFactory.newInstance().newTransformer();
			Source docSource = new DOMSource(resultDoc);
			Result outStream = new StreamResult(resultFile);
			tfOut.transform(docSource, outStream);

		}
		catch (Exception ex){
			_logger.error("error transforming " + xmlFilePath + " with xslt " + xsltName, ex);
		}
	}


}

/*
 * Builds, parses, schema-validates and writes DOM documents through the Xerces JAXP
 * implementation, reached as a lazily created singleton. Every create or parse call makes a fresh
 * factory and builder with external entities disabled. The public parse methods then hand off to
 * parseFile0 or parseInputSource, which turn IO and SAX failures into XmlException. The schema
 * variant installs a per-call ParserErrorHandler that gathers all messages so the parse runs
 * through; only afterwards does it log them and throw XmlValidationException. The saveDocument
 * overloads fill in UTF-8 and a file writer, and all end in the PrintWriter variant that runs the
 * Xerces serializer.
 */
package de.prinelix.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xerces.impl.Constants;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.DOMSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.Serializer;
import org.apache.xml.serialize.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

@Deprecated
public class XercesAdapter
{

    /**
     * Created on the first getInstance call; its constructor also fixes which JAXP parser later
     * factories return.
     */
    private static XercesAdapter theInstance = null;

    private static Logger _logger = LogManager.getLogger(XercesAdapter.class);

    /**
     * Default encoding for the saveDocument overloads that take none.
     */
    public static final String ENCODING = "UTF-8";

    /**
     * Index 0 is the public identifier that MyEntityResolver matches, and index 1 is the classpath
     * resource it serves for it. Documents naming that DTD are therefore read from the classpath
     * instead of from their system identifier.
     */
    public static String[] ID_XS_DTD = { "-//W3C//DTD XMLSchema 200102//EN",
            "/de/prinelix/xml/XMLSchema.dtd" };

    /**
     * Collects every warning, error and fatal error of one schema parse without throwing, so the
     * parser is not stopped by a recoverable error. Only errors and fatals are counted: warnings
     * alone never make parseFile fail, but they are logged and handed on with the list when it
     * does fail.
     */
    private class ParserErrorHandler implements ErrorHandler
    {

        int errors = 0;

        int fatals = 0;

        /**
         * Holds all three kinds in the order reported; this is the list that parseFile logs and
         * passes to XmlValidationException.
         */
        List<SAXParseException> _excList = new ArrayList();


        public void warning (SAXParseException exception) throws SAXException
        {
            _excList.add(exception);
        }


        public void error (SAXParseException exception) throws SAXException
        {
            errors++;
            _excList.add(exception);
        }


        public void fatalError (SAXParseException exception) throws SAXException
        {
            fatals++;
            _excList.add(exception);
        }

    }


    /**
     * Installed only on schema-validating builders. For the XMLSchema DTD public identifier it
     * returns the bundled copy. For any other entity, or when the resource is missing or loading
     * fails, it returns null, which tells the SAX parser to use its default resolution of the
     * system identifier.
     */
    public class MyEntityResolver implements EntityResolver
    {

        public InputSource resolveEntity (String publicID, String systemID) throws SAXException,
                IOException
        {
            _logger.debug("<resolveEntity> publicID=" + publicID + ", systemID=" + systemID);

            if (ID_XS_DTD[0].equals(publicID))
            {
                try
                {
                    InputStream is = XercesAdapter.class
                            .getResourceAsStream(ID_XS_DTD[1]);

                    if (is == null)
                    {
                        _logger.warn("failed to resolve entity: " + ID_XS_DTD[1]);
                        return null;
                    }
                    _logger.debug("<resolveEntity> inputStream loaded: " + ID_XS_DTD[1]);
                    return new InputSource(is);
                }
                catch (Exception ex)
                {
                    _logger.warn("failed to resolve: " + publicID, ex);
                    return null;
                }
            }
            else
            {
                return null;
            }
        }

    }


    /**
     * This system property is JVM-wide, so every DocumentBuilderFactory.newInstance call made
     * after it in the process returns the Xerces JAXP factory, including XmlUtil's if that runs
     * later.
     */
    private XercesAdapter()
    {
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
    }


    /**
     * Synchronized so that concurrent first calls create a single instance and set the property
     * once.
     */
    public static synchronized XercesAdapter getInstance()
    {
        if (theInstance == null)
            theInstance = new XercesAdapter();

        return theInstance;
    }


    /**
     * No parsing takes place, so the only failure that can surface is a
     * ParserConfigurationException, wrapped in XmlException.
     */
    public Document createDocument (boolean namespaceaware) throws XmlException
    {
        DocumentBuilder db = getDocumentBuilder(namespaceaware);
        return db.newDocument();
    }


    /**
     * IO failures and malformed XML both become XmlException, told apart only by the message and
     * the wrapped cause. No error handler is set, so the builder's default handling of recoverable
     * errors applies.
     */
    public Document parseReader (Reader r, boolean namespaceaware) throws XmlException
    {

        DocumentBuilder db = getDocumentBuilder(namespaceaware);
        Document retVal = null;

        try
        {
            retVal = db.parse(new InputSource(r));
        }
        catch (IOException ioe)
        {
            throw new XmlException(ioe, "IOException");
        }
        catch (SAXException se)
        {
            throw new XmlException(se, "SAXException");
        }

        return retVal;
    }


    /**
     * The path is turned into a File, so a relative path resolves against the working directory.
     */
    public Document parseFile (String pathname, boolean namespaceaware) throws XmlException
    {
        return parseFile(new File(pathname), namespaceaware);
    }


    /**
     * Non-validating parse; parseFile0 opens the file stream and closes it again.
     */
    public Document parseFile (File file, boolean namespaceaware) throws XmlException
    {
        DocumentBuilder db = getDocumentBuilder(namespaceaware);
        return parseFile0(db, file);
    }


    /**
     * Same as parseReader, but for any InputSource, so a byte stream, a reader or a system
     * identifier can be given.
     */
    public Document parse (InputSource is, boolean namespaceaware) throws XmlException
    {

        DocumentBuilder db = getDocumentBuilder(namespaceaware);
        return parseInputSource(db, is);
    }


    public Document parseNSFile (String xmlName, String schemaName) throws XmlException
    {
        return parseNSFile(new File(xmlName), schemaName);
    }


    /**
     * Validating, namespace-aware parse without the id lookup, so schemaName must be in
     * external-schemaLocation form (see getDocumentBuilderWithSchema).
     */
    public Document parseNSFile (File xml, String schemaName) throws XmlException
    {
        return parseFile(xml, schemaName, null, true);
    }


    /**
     * Validates against the given schema while parsing. Errors do not stop the parse; after it
     * every collected message is logged and an XmlValidationException carrying the full list is
     * thrown if any error or fatal error occurred. With idNodeName given, cvc-type.3.1.3 messages
     * are also logged with the id values of the elements that hold the bad value.
     */
    public Document parseFile (File xml, String schemaName, String idNodeName,
            boolean namespaceaware) throws XmlException
    {

        // A new handler per call keeps counts and messages from mixing between parses.
        ParserErrorHandler eh = new ParserErrorHandler();
        DocumentBuilder db = getDocumentBuilderWithSchema(schemaName, namespaceaware);
        // Set after the builder is made and before parsing; without it, validation errors would
        // not be counted here and the checks below could not see them.
        db.setErrorHandler(eh);
        Document retVal = null;

        _logger.debug("parsing '" + xml.getAbsolutePath() + "' with schema '" + schemaName);
        try
        {
            try
            {
                // An XmlException from opening or reading the file leaves here, before any
                // collected validation messages are logged.
                retVal = parseFile0(db, xml);
            }
            catch (XmlException e)
            {
                throw e;
            }
            finally
            {
            }
        }
        finally
        {
        }

        _logger.debug("parsing with schema done, fatals: " + eh.fatals + ", errors: "
                + eh.errors);

        // Warnings are not counted, so a parse that produced only warnings returns the document
        // without logging them.
        if ((eh.errors > 0) || (eh.fatals > 0))
        {
            _logger.error("***************** Schema validation failed *****************");
            _logger.error("XML-File: " + xml.getAbsolutePath());
            _logger.error("Schema-File: " + schemaName);
            for (int i = 0; i < eh._excList.size(); i++)
            {
                SAXParseException exc = eh._excList.get(i);
                String msg = exc.getMessage();

                _logger.error("Error in line:" + exc.getLineNumber() + ", column:"
                        + exc.getColumnNumber() + ", message:" + exc.getMessage());

                if (idNodeName != null)
                {
                    // Only the cvc-type.3.1.3 message has the bad value as its first quoted part
                    // and the element name as its second; the other cvc-type messages are not
                    // looked up.
                    if (msg.startsWith("cvc-type.3.1.3"))
                    {
                        // take the offending value and the element name from the quoted parts of the message
                        String tmp = msg.substring(msg.indexOf('\'') + 1);
                        // Take a message such as cvc-type.3.1.3: The value 'abc' of element 'code'
                        // is not valid. The first cut leaves abc' of element 'code'..., so val
                        // becomes abc. The next two cuts skip past the closing quote and the next
                        // opening quote, and elem becomes code.
                        String val = tmp.substring(0, tmp.indexOf('\''));
                        tmp = tmp.substring(tmp.indexOf('\'') + 1);
                        tmp = tmp.substring(tmp.indexOf('\'') + 1);
                        String elem = tmp.substring(0, tmp.indexOf('\''));

                        String xPath = "//*[descendant::" + elem + "[child::text()='"
                                + val + "']]/" + idNodeName;
                        NodeList nl = XPathFacade.getInstance().evaluateNodeList(retVal,
                                xPath);
                        StringBuffer context = new StringBuffer();
                        for (int j = 0; j < nl.getLength(); j++)
                        {
                            Node node = nl.item(j);
                            // Id elements without content are skipped; for the rest, the first
                            // child node's value is printed as name=value pairs separated by
                            // commas.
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
                        // When no id element matches, the line is still logged, with an empty
                        // context between the stars.
                        _logger.error("*** " + context.toString() + " ***");
                    }
                }
            }
            _logger.error("************************************************************");

            // Thrown only after every message has been logged; the document built despite the
            // errors is not returned.
            throw new XmlValidationException("Schema validation failed, errors: "
                    + eh.errors + ", fatals: " + eh.fatals, eh._excList);
        }
        return retVal;
    }


    public void saveDocument (Document doc, String pathname) throws XmlException
    {
        saveDocument(doc, new File(pathname));
    }


    public void saveDocument (Document doc, String pathname, String encoding)
            throws XmlException
    {
        saveDocument(doc, new File(pathname), encoding);
    }


    /**
     * Uses ENCODING, so the file is written in UTF-8 and declared as UTF-8.
     */
    public void saveDocument (Document doc, File file) throws XmlException
    {
        saveDocument(doc, file, ENCODING);
    }


    /**
     * Creates or overwrites the file. The writer is closed also when serialization fails; a failed
     * write, which the print writer only records, is thrown as XmlException.
     */
    public void saveDocument (Document doc, File file, String encoding) throws XmlException
    {
        PrintWriter pw = null;
        try
        {
            pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
        }
        catch (FileNotFoundException fnfe)
        {
            throw new XmlException(fnfe, "FileNotFoundException: " + fnfe.getMessage());
        }
        catch (UnsupportedEncodingException uee)
        {
            throw new XmlException(uee, "UnsupportedEncodingException");
        }
        try
        {
            // If serialization throws XmlException, the writer is still closed, but checkError
            // below is not reached.
            saveDocument(doc, pw, encoding);
            pw.flush();
        }
        finally
        {
            pw.close();
        }
        if (pw.checkError())
        {
            throw new XmlException("IOException writing " + file.getAbsolutePath());
        }
    }


    public void saveDocument (Document doc, PrintWriter pw) throws XmlException
    {
        saveDocument(doc, pw, ENCODING);
    }


    /**
     * Serializes with LF line ends, two-space indentation, lines of up to 255 characters and
     * preserved space. The encoding only goes into the output format, because pw already encodes
     * characters on its own. Callers should therefore pass the encoding pw was built with, as the
     * File overload does.
     */
    @Deprecated
    public void saveDocument (Document doc, PrintWriter pw, String encoding)
            throws XmlException
    {

        OutputFormat of = new OutputFormat(doc);
        of.setLineSeparator("\n");
        of.setIndenting(true);
        of.setIndent(2);
        of.setLineWidth(255);
        of.setEncoding(encoding);
        of.setPreserveSpace(true);

        SerializerFactory factory = SerializerFactory.getSerializerFactory("xml");

        Serializer ser = factory.makeSerializer(pw, of);

        try
        {
            DOMSerializer ds = ser.asDOMSerializer();
            ds.serialize(doc);
        }
        catch (IOException ioe)
        {
            throw new XmlException(ioe, "IOException");
        }
    }


    /**
     * Reports the default value of each Xerces feature on a plain new DOMParser, not on the
     * builders this class configures. Values are true or false, or not supported or not recognized
     * when the parser rejects the name.
     */
    public Properties getFeatures ()
    {

        Properties props = new Properties();
        DOMParser parser = new DOMParser();

        Vector<String> features = getFeatureNames();
        Enumeration<String> en = features.elements();
        while (en.hasMoreElements())
        {
            String key = en.nextElement().toString();
            String value;
            try
            {
                value = new Boolean(parser.getFeature(key)).toString();
            }
            catch (SAXNotSupportedException e)
            {
                value = "not supported";
            }
            catch (SAXNotRecognizedException e)
            {
                value = "not recognized";
            }
            props.setProperty(key, value);
        }
        return props;
    }


    /**
     * Same as getFeatures for Xerces properties: unset ones read - null -, and set ones show their
     * toString.
     */
    public Properties getProperties ()
    {
        Properties props = new Properties();
        DOMParser parser = new DOMParser();
        Vector<String> properties = getPropertyNames();
        Enumeration<String> en = properties.elements();
        while (en.hasMoreElements())
        {
            String key = en.nextElement().toString();
            String value;
            try
            {
                Object temp = parser.getProperty(key);
                if (temp == null)
                    value = "- null -";
                else
                    value = temp.toString();
            }
            catch (SAXNotSupportedException e)
            {
                value = "not supported";
            }
            catch (SAXNotRecognizedException e)
            {
                value = "not recognized";
            }
            props.setProperty(key, value);
        }
        return props;
    }


    /**
     * A new factory per call, so settings never carry over between callers. If the factory refuses
     * to disable the two external entity features, only a warning is logged and the builder is
     * made with the factory's defaults.
     */
    private DocumentBuilder getDocumentBuilder (boolean namespaceaware) throws XmlException
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(namespaceaware);

        // external entities are not resolved
        try
        {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            _logger.warn("failed to disable external entities", e);
        }

        DocumentBuilder db = null;
        try
        {
            db = dbf.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            throw new XmlException(e, "ParserConfigurationException");
        }
        return db;
    }


    /**
     * Like getDocumentBuilder, plus Xerces schema validation with full schema checking. The
     * attributes set here are Xerces-specific, so they rely on the factory the constructor
     * selects; JAXP lets another implementation reject them with IllegalArgumentException.
     */
    private DocumentBuilder getDocumentBuilderWithSchema (String schema,
            boolean namespaceAware) throws XmlException
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(namespaceAware);


        // external entities are not resolved
        try
        {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            _logger.warn("failed to disable external entities", e);
        }

        dbf.setValidating(true);
        dbf.setAttribute("http://apache.org/xml/features/validation/schema", new Boolean(
                true));
        dbf.setAttribute("http://apache.org/xml/features/validation/schema-full-checking",
                new Boolean(true));
        // A namespace-aware parse takes schema as a Xerces external-schemaLocation list of
        // namespace and location pairs. Otherwise schema is a single location for documents
        // without a target namespace.
        if (namespaceAware)
        {
            dbf.setAttribute("http://apache.org/xml/properties/schema/external-schemaLocation",
                    schema);

        }
        else
        {
            dbf.setAttribute(
                    "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
                    schema);
        }

        DocumentBuilder db = null;
        try
        {
            db = dbf.newDocumentBuilder();
            // The error handler is not set here; parseFile sets it right after this returns.
            db.setEntityResolver(new MyEntityResolver());
        }
        catch (ParserConfigurationException e)
        {
            throw new XmlException(e, "ParserConfigurationException");
        }
        return db;
    }


    /**
     * Opens file, parses it, and closes the stream even when parsing fails. A close failure is
     * only logged, so an already parsed document is still returned.
     */
    private Document parseFile0 (DocumentBuilder db, File file) throws XmlException
    {
        Document retVal = null;

        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
        }
        catch (FileNotFoundException fnfe)
        {
            // A missing or unopenable file becomes an XmlException whose message includes the
            // original exception text.
            throw new XmlException(fnfe, "FileNotFoundException: " + fnfe.getMessage());
        }

        try
        {
            retVal = db.parse(fis);
        }
        catch (IOException ioe)
        {
            throw new XmlException(ioe, "IOException");
        }
        catch (SAXException se)
        {
            throw new XmlException(se, "SAXException");
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch (IOException ioe)
            {
                _logger.warn("failed to close: " + file.getAbsolutePath(), ioe);
            }
        }
        return retVal;
    }


    /**
     * Wraps IO and SAX failures the same way as parseFile0, but opens and closes nothing itself.
     */
    private Document parseInputSource (DocumentBuilder db, InputSource is) throws XmlException
    {
        Document retVal = null;
        try
        {
            retVal = db.parse(is);
        }
        catch (IOException ioe)
        {
            throw new XmlException(ioe, "IOException");
        }
        catch (SAXException se)
        {
            throw new XmlException(se, "SAXException");
        }
        return retVal;
    }



    /**
     * Xerces Constants lists feature names without the common prefix; adding it gives the full
     * URIs that getFeature expects.
     */
    private Vector<String> getFeatureNames ()
    {
        Enumeration<String> en = Constants.getXercesFeatures();
        Vector<String> names = new Vector();
        while (en.hasMoreElements())
            names.addElement("http://apache.org/xml/features/" + en.nextElement());
        return names;
    }


    /**
     * Same as getFeatureNames, using the property prefix that getProperty expects.
     */
    private Vector<String> getPropertyNames ()
    {
        Enumeration<String> en = Constants.getXercesProperties();
        Vector<String> names = new Vector();
        while (en.hasMoreElements())
            names.addElement("http://apache.org/xml/properties/" + en.nextElement());
        return names;
    }

}

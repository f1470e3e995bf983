/*
 * Static helpers that turn byte arrays, classpath resources, files or streams into DOM documents
 * or BMU documents, and serialize DOM documents back to bytes. Every plain DOM overload wraps its
 * input in a stream and hands it to parse(InputStream), which holds the only parser setup: no
 * validation, namespace awareness, DOCTYPE rejected. That method also closes the stream and turns
 * errors counted by ParserErrorHandler into BMUException. The parseBMU overloads pass their input,
 * with a size or -1 for unknown, to BMUDokumentImpl.parse, and serialize goes to XmlUtils.
 */
package de.braravel.bmu.rule;

import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.error.BMUParseException;
import de.braravel.bmu.rule.impl.BMUDokumentImpl;
import de.braravel.bmu.rule.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <p>
 * Hilfsfunktionen zum Parsen und Serialisieren von XML- und BMU-Dokumenten.
 * </p>
 */
public final class DocumentController
{
  /**
   * Xerces feature; when true, any DOCTYPE in the input makes parsing fail. A factory that does
   * not support it throws ParserConfigurationException from setFeature.
   */
  private final static String DISALLOW_DOCTYPE_DECL_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";

  private static final Log LOGGER = LogFactory.getLog(DocumentController.class);

  /**
   * Private so the class cannot be instantiated; it offers only static methods.
   */
  private DocumentController()
  {
  }

  /**
   * Parst das angegebene Byte-Array und konstruiert hierauf ein DOM-Dokument.
   *
   * @param data Zu parsende Daten
   * @return Resultierendes DOM-Dokument
   * @throws BMUException Bei Parserfehlern
   */
  public static Document parse(byte[] data) throws BMUException
  {
    return parse(new ByteArrayInputStream(data));
  }

  public static BMUDokument parseBMU(byte[] data, RuleSet ruleSet)
      throws BMUParseException
  {
    // The array length is the exact byte size of the document, so it is passed instead of -1.
    return BMUDokumentImpl.parse(new ByteArrayInputStream(data), data.length,
        ruleSet);
  }

  public static BMUDokument parseBMU(InputStream is, int size, RuleSet ruleSet) throws BMUParseException
  {
    return BMUDokumentImpl.parse(is, size, ruleSet);
  }

  public static BMUDokument parseBMU(InputStream is, RuleSet ruleSet) throws BMUParseException
  {
    return BMUDokumentImpl.parse(is, ruleSet);
  }

  public static BMUDokument parseBMU(File file, RuleSet ruleSet) throws BMUParseException
  {
    return BMUDokumentImpl.parse(file, ruleSet);
  }

  /**
   * Parst das angegebene Resourcen-Dokument und konstruiert hierauf ein BMU-Dokument.
   *
   * @param resource Resourcenname des zu parsenden Dokuments
   * @param ruleSet Zu verwendendes Regelwerk
   * @return Resultierendes BMU-Dokument
   * @throws BMUParseException Bei Parserfehlern
   */
  public static BMUDokument parseBMU(String resource, RuleSet ruleSet)
      throws BMUParseException
  {
    // The name resolves relative to this class's package unless it starts with '/'. Size -1 marks
    // the length as unknown.
    return BMUDokumentImpl.parse(DocumentController.class.getResourceAsStream(
        resource), -1, ruleSet);
  }

  /**
   * Parst das angegebene Resourcen-Dokument und konstruiert hierauf ein DOM-Dokument.
   *
   * @param resource Resourcenname des zu parsenden Dokuments
   * @return Resultierendes DOM-Document
   * @throws BMUException Bei Parserfehlern
   */
  public static Document parse(String resource) throws BMUException
  {
    // A missing resource gives a null stream, which DocumentBuilder.parse rejects with
    // IllegalArgumentException rather than BMUException.
    return parse(DocumentController.class.getResourceAsStream(resource));
  }

  /**
   * Parst das angegebene Dokument und konstruiert hierauf ein DOM-Dokument.
   *
   * @param file Zu parsende Datei
   * @return Resultierendes DOM-Dokument
   * @throws BMUException Bei Parserfehlern
   */
  public static Document parse(File file) throws BMUException
  {
    try
    {
      // The stream opened here is closed by the finally block of parse(InputStream). Only a
      // failure to open it is reported here, with the absolute path.
      return parse(new FileInputStream(file));
    } catch (FileNotFoundException e)
    {
      throw new BMUException("error parsing file: " + file.getAbsolutePath(), e);
    }
  }

  /**
   * <p>
   * Parst den übergebenen Stream ohne Schema-Validierung und liefert ein
   * XML-Document zurück. DOCTYPE-Deklarationen werden abgelehnt.
   * </p>
   *
   * @param is Eingabedatenstrom
   * @return Das erzeugte XML-Dokument
   * @throws BMUException Bei allen Parser-Fehlern sowie Parser-Konfigurationsfehlern.
   */
  public static Document parse(InputStream is) throws BMUException
  {
    Document doc = null;
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    LOGGER.debug("DocumentBuilderFactory: " + dbf.getClass().getName());

    dbf.setValidating(false);
    // Namespace awareness keeps namespace URIs and local names on the DOM nodes.
    dbf.setNamespaceAware(true);

    // A new handler per call, so error counts never carry over between parses.
    ParserErrorHandler eh = new ParserErrorHandler();
    try
    {
      // Set before newDocumentBuilder so that the builder created from this factory has it.
      dbf.setFeature(DISALLOW_DOCTYPE_DECL_FEATURE, true);

      DocumentBuilder db = dbf.newDocumentBuilder();
      db.setErrorHandler(eh);
      doc = db.parse(is);
      if (LOGGER.isDebugEnabled())
      {
        LOGGER.debug("Document-Impl: " + doc.getClass().getName());
        LOGGER.debug("XML Dokument geladen: "
            + doc.getFirstChild().getNodeName());
      }
      // Errors reported through the handler do not stop db.parse, so the counters are checked
      // here. Any count above zero rejects the whole document.
      if (eh._errors > 0 || eh._fatals > 0)
      {
        if (LOGGER.isDebugEnabled())
          LOGGER.debug("<parse> Schema validation failed, errors: "
              + eh._errors + ", fatals: " + eh._fatals);
        throw new BMUException("Die Daten enthalten kein gültiges XML-Dokument.");
      }
    } catch (ParserConfigurationException e)
    {
      // Configuration failures are logged at warn level, while input-related failures below are
      // logged only at debug level.
      LOGGER.warn("<parse> Fehler beim Parsen: " + e.getMessage(), e);
      throw new BMUException("<parse> Fehler beim Parsen des Documents", e);
    } catch (SAXException e)
    {
      if (LOGGER.isDebugEnabled())
        LOGGER.debug("<parse> Fehler beim Parsen: " + exceptionToString(e), e);
      throw new BMUException("Die Daten enthalten kein gültiges XML-Dokument ("
          + exceptionToString(e) + ")", e);
    } catch (IOException e)
    {
      if (LOGGER.isDebugEnabled())
        LOGGER.debug("<parse> Fehler beim Parsen: " + e.getMessage(), e);
      throw new BMUException("<parse> Fehler beim Parsen des Documents", e);
    } finally
    {
      try
      {
        // Runs on success and on every exception. A failing close is only logged, so it cannot
        // replace the result or the original exception.
        if (is != null)
          is.close();
      } catch (IOException e)
      {
        LOGGER.warn("Closing InputStream failed", e);
      }
    }

    return doc;
  }

  private static String exceptionToString(SAXException e)
  {
    String retVal = "";
    if (e instanceof SAXParseException)
    {
      SAXParseException parseException = (SAXParseException) e;
      retVal = parseException.getMessage() + " (line "
          + Integer.toString(parseException.getLineNumber()) + ", column "
          + Integer.toString(parseException.getColumnNumber()) + ")";
    } else
    {
      retVal = e.getMessage();
    }
    return retVal;
  }

  /**
   * Counts recoverable and fatal errors during one parse; parse reads _errors and _fatals after
   * db.parse returns.
   */
  private static class ParserErrorHandler implements ErrorHandler
  {
    /**
     * Caps only the debug output, not the counting: 15 errors log 10 lines but leave _errors at
     * 15.
     */
    private static final int MAX_ERROR_LOG = 10;

    private int _errors = 0;

    private int _fatals = 0;

    /**
     * Warnings are logged but not counted, so they never reject a document.
     */
    @Override
    public void warning(SAXParseException exception) throws SAXException
    {
      if (LOGGER.isDebugEnabled())
        LOGGER.debug("<warning>: " + exceptionToString(exception), exception);
    }

    @Override
    public void error(SAXParseException exception) throws SAXException
    {
      _errors++;
      if (_errors <= MAX_ERROR_LOG && LOGGER.isDebugEnabled())
        LOGGER.debug("<error>: " + exceptionToString(exception));
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException
    {
      // Fatal errors are always logged at info level, with a stack trace only when debug is
      // enabled.
      _fatals++;
      if (LOGGER.isDebugEnabled())
        LOGGER.info("<fatalError>: " + exceptionToString(exception), exception);
      else
        LOGGER.info("<fatalError>: " + exceptionToString(exception));
    }

  }

  public static byte[] serialize(Document doc) throws BMUException
  {
    return XmlUtils.serialize(doc);
  }

  /**
   * The reference date is the first signature time of the document's message type.
   */
  @Deprecated
  public static Date getReferenzDatum(BMUDokument doc)
  {
    return doc.getMessageType().getFirstSignTime();
  }

}

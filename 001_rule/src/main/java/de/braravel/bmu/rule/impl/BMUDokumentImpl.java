package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.BMUMessageType;
import de.braravel.bmu.rule.DocumentController;
import de.braravel.bmu.rule.MeldungTyp;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.RuleSet;
import de.braravel.bmu.rule.RuleSetResult;
import de.braravel.bmu.rule.def.MeldungTypImpl;
import de.braravel.bmu.rule.def.RuleDefImpl;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.error.BMUParseException;
import de.braravel.bmu.rule.schema.BMUMessageTypeImpl;
import de.braravel.bmu.rule.util.ByteUtils;
import de.braravel.bmu.rule.util.DateUtils;
import de.braravel.bmu.rule.xpath.XPathFassade;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Wrapper um ein <code>Document</code>, das bereits mit dem BMU geparsed
 * wurde. Enthält neben dem Document dessen <code>messageType</code> und
 * Größe.
 * 
 * 
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
@XmlType(name = "bmudok", propOrder = { "_bmuMessageType" })
@XmlRootElement(name = "BMUDokument")
public final class BMUDokumentImpl implements BMUDokument, Serializable {
    private static final long serialVersionUID = 1L;

    private static final Log  LOGGER             = LogFactory.getLog(BMUDokumentImpl.class);

    // Fatal message attached to every parse-error result created in this class.
    private final static MeldungTyp MELDUNG_PARSE_ERROR = new MeldungTypImpl(MeldungTyp.FehlerKlasse.KEINXML,
                                                                 MeldungTyp.FehlerStufe.FATAL,
                                                                 "Fehler beim Parsen des Dokuments: ",
                                                                 "PB_X0",
                                                                 "Das Dokument kann nicht verarbeitet werden");

    // Definition referenced by every parse-error result built here, independent of the given
    // RuleSet.
    private final static RuleDef RULEDEF_PARSE_ERROR = new RuleDefImpl("ID_PARSE_ERROR",
                                                                 "ParseError",
                                                                 null,
                                                                 true,
                                                                 new Date(0),
                                                                 true,
                                                                 MELDUNG_PARSE_ERROR,
                                                                 null,
                                                                 new Date(0),
                                                                 false);

    /** Document */
    private transient Document  _doc;

    /**
     * MessageType des Dokuments.
     */
    @XmlElement(name = "MessageType", type = BMUMessageTypeImpl.class)
    private BMUMessageType      _bmuMessageType;

    /**
     * Größe des Dokuments.
     */
    private transient int       _size;

    /**
     * Leerer Konstruktor für JAXB.
     */
    public BMUDokumentImpl() {
        // Only JAXB uses this constructor. On this path just the message type is bound; _doc stays
        // null and _size stays 0.
        super();
    }
    
    /**
     * XML-Adapter
     */
    public static class Adapter extends XmlAdapter<BMUDokumentImpl, BMUDokument> {

        @Override
        public final BMUDokument unmarshal(BMUDokumentImpl bmuDokImpl) {
            return bmuDokImpl;
        }

        /**
         * The cast means only BMUDokumentImpl instances can be marshalled; any other
         * implementation raises ClassCastException.
         */
        @Override
        public final BMUDokumentImpl marshal(BMUDokument bmuDok) {
            return (BMUDokumentImpl) bmuDok;
        }
    }

    /**
     * Erstellt ein vollständiges <code>BMUDokument</code>.
     * 
     * @param doc
     *            Document
     * @param bmuMessageType
     *            BMUMessageType
     * @param size
     *            Document Größe
     */
    private BMUDokumentImpl(Document doc, BMUMessageType bmuMessageType, int size) {
        // Private, so instances come only from the parse methods, JAXB or deserialization.
        super();
        _doc = doc;
        _bmuMessageType = bmuMessageType;
        _size = size;
    }

    /**
     * Wirft aufgrund eines Parsing Fehlers eine <code>BMUParseException</code>,
     * die ein <code>RuleSetResult</code> enthält.
     * 
     * @param ruleSet
     *            Regelwerk, für das die Meldung erstellt wird
     * @param ruleResultList
     *            Regelergebnisse
     * @param msg
     *            Fehlermeldung
     * @param status
     *            Status des <code>RuleSetResult</code>.
     * @throws BMUParseException
     *  Ausnahme, welche die Meldung enthält 
     */
    private static void parseError(RuleSet ruleSet, List<RuleResult> ruleResultList, String msg, RuleSetResult.Status status) throws BMUParseException {
        // The reference result carries the check time, so the acknowledgement records when the
        // check ran.
        String bezugMessage = "Prüfzeitpunkt: " + DateUtils.toDateTimeString(new Date());
        // Uses the RuleSet's reference-error definition, so ruleSet must not be null even on this
        // error path.
        RuleResult bezugResult =
                new RuleResultImpl(ruleSet.getRuleDefBezugError(),
                        1,
                        bezugMessage);

        // Severity is always FATAL here. The status tells a parse failure apart from a schema
        // failure.
        RuleSetResult ruleSetResult = new RuleSetResultImpl(null, null, ruleResultList,
                                                            bezugResult, MeldungTyp.FehlerStufe.FATAL, status);
        // Always throws, so no caller continues after this call.
        throw new BMUParseException(msg, ruleSetResult);

    }

    /**
     * Liest ein <code>BMUDokument</code> aus einem Inputstream. Bei
     * Schemafehler wird ein <code>BMUParseException</code> geworfen, so daß
     * weitere Regeln nicht ausgeführt und die fehlerhafte Nachricht am besten
     * abgewiesen wird.
     * 
     * @param is
     *            InputStream
     * @param ruleSet
     *            auszuführender Rulesets (Voraussetzung ist, daß Schema-check
     *            dabei ist)
     * @return BMUDokument
     * @throws BMUParseException
     *             InputStream enthält kein wohlgeformtes XML, enthält keinen
     *             ermittelbaren Messagetype oder kann Schemacheck nicht
     *             durchlaufen.
     */
    public static BMUDokument parse(InputStream is, RuleSet ruleSet) throws BMUParseException {
        BMUDokument bmuDok = null;
        List<RuleResult> ruleResultList = null;
        try {
            // The whole stream is read into memory, so data.length can be passed on as the
            // document size.
            byte[] data = ByteUtils.readFromStream(is);
            bmuDok = parse(new ByteArrayInputStream(data), data.length, ruleSet);
        } catch (BMUException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("parse error: " + e.getMessage());
            }
            RuleResult ruleResult = new RuleResultImpl(RULEDEF_PARSE_ERROR, 1, e.getMessage());
            ruleResultList = new ArrayList<RuleResult>();
            ruleResultList.add(ruleResult);

            parseError(ruleSet, ruleResultList, e.getMessage(), RuleSetResult.Status.PARSE_ERROR);
        }
        // Reached only on success, since parseError always throws.
        return bmuDok;
    }

    /**
     * Liest ein <code>BMUDokument</code> aus einem Inputstream. Bei
     * Schemafehler wird ein <code>BMUParseException</code> geworfen, so daß
     * weitere Regeln nicht ausgeführt und die fehlerhafte Nachricht am besten
     * abgewiesen wird.
     * 
     * @param is
     *            InputStream
     * @param size
     *            Size des Dokuments im InputStream
     * @param ruleSet
     *            auszuführender Rulesets (Voraussetzung ist, daß Schema-check
     *            dabei ist)
     * @return BMUDokument
     * @throws BMUParseException
     *             InputStream enthält kein wohlgeformtes XML, enthält keinen
     *             ermittelbaren Messagetype oder kann Schemacheck nicht
     *             durchlaufen.
     */
    public static BMUDokument parse(InputStream is, int size, RuleSet ruleSet) throws BMUParseException {
        Document doc = null;
        BMUMessageType msgType = null;
        List<RuleResult> ruleResultList = null;
        try {
            doc = DocumentController.parse(is);
            // avoid validating OSCI Confirmation Messages.
            boolean isOSCIQuittung = false;
            // If the XPath fails, the flag stays false and the document is validated like any
            // other.
            try {
                isOSCIQuittung =
                        XPathFassade.getInstance().evalBool(doc.getDocumentElement(),
                                                  "local-name(.)='Envelope'");
            } catch (XPathExpressionException e) {
                LOGGER.warn("error evaluating XPath 'local-name(.)='Envelope'': "
                        + e.getMessage());
            }
            // Validation runs only when the global switch is on and the root element is not an
            // Envelope. Skipped documents go straight to message-type detection.
            if (!isOSCIQuittung && _validateParse) {
                // The RuleSet must contain rule ID_042 of exactly this class, or the cast fails.
                RuleImplSchemaValidation104a ruleSchemaValidation =
                        (RuleImplSchemaValidation104a) ruleSet.getRuleById("ID_042");
                // Validate against schema
                ruleResultList = ruleSchemaValidation.executeInternal(doc);
                // Any schema result aborts with SCHEMA_ERROR. That exception is not a
                // BMUException, so the catch below does not turn it into a parse error.
                if (ruleResultList.size() > 0) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("schema error");
                    }
                    parseError(ruleSet, ruleResultList, "Schema validation failed", RuleSetResult.Status.SCHEMA_ERROR);
                }
            }
            // The message type is determined only after validation has passed or was skipped.
            msgType = BMUMessageTypeImpl.getMessageType(doc);

        } catch (BMUException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("parse error: " + e.getMessage());
            }
            RuleResult ruleResult = new RuleResultImpl(RULEDEF_PARSE_ERROR, 1, e.getMessage());
            ruleResultList = new ArrayList<RuleResult>();
            ruleResultList.add(ruleResult);

            parseError(ruleSet, ruleResultList, e.getMessage(), RuleSetResult.Status.PARSE_ERROR);
        }
        // size is taken as given and is not checked against the bytes actually read.
        return new BMUDokumentImpl(doc, msgType, size);
    }

    /**
     * Liest ein <code>BMUDokument</code> aus einem File. Bei Schemafehler
     * wird ein <code>BMUParseException</code> geworfen, so daß weitere
     * Regeln nicht ausgeführt und die fehlerhafte Nachricht am besten
     * abgewiesen wird.
     * 
     * @param file
     *            File
     * @param ruleSet
     *            auszuführender Rulesets (Voraussetzung ist, daß Schema-check
     *            dabei ist)
     * @return BMUDokument
     * @throws BMUParseException
     *             File nicht gefunden, enthält kein wohlgeformtes XML, enthält
     *             keinen ermittelbaren Messagetype oder kann Schemacheck nicht
     *             durchlaufen.
     */
    public static BMUDokument parse(File file, RuleSet ruleSet) throws BMUParseException {
        BMUDokument bmuDok = null;
        List<RuleResult> ruleResultList = null;
        try {
            // The cast truncates lengths above Integer.MAX_VALUE. Only a missing file is handled
            // here; errors from the stream overload already arrive as BMUParseException.
            bmuDok = parse(new FileInputStream(file), (int) file.length(), ruleSet);
        } catch (FileNotFoundException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("file not found: " + file.getAbsolutePath());
            }
            RuleResult ruleResult = new RuleResultImpl(RULEDEF_PARSE_ERROR, 1, e.getMessage());
            ruleResultList = new ArrayList<RuleResult>();
            ruleResultList.add(ruleResult);
            parseError(ruleSet, ruleResultList, e.getMessage(), RuleSetResult.Status.PARSE_ERROR);
        }
        return bmuDok;
    }

    /**
     * Liefert das <code>Document</code> dieses <code>BMUDokument</code>
     * Objekts.
     * 
     * @return Document
     */
    @Override
    public Document getDocument() {
        return _doc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BMUMessageType getMessageType() {
        return _bmuMessageType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        // Holds the size given at parse time. After deserialization it is the length of the
        // serialized XML instead.
        return _size;
    }

    /**
     * Schreibt Object in übergebenen <code>ObjectOutputStream</code> und
     * füllt <code>Document</code> in kodierter Form nach.
     * 
     * @param oos
     *            ObjectOutputStream in den geschrieben wird
     * @throws IOException
     *             Fehler beim Zugriff auf <code>ObjectOutputStream</code>
     * @see java.io.ObjectOutputStream
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        LOGGER.trace("<BMUDokumentImpl.writeObject>");
        // Default fields must be written before the document, because readObject reads them in the
        // same order.
        oos.defaultWriteObject();
        writeDocument(oos, _doc);
    }

    /**
     * Liest Object aus übergebenen <code>ObjectInputStream</code> und XML
     * Daten und rekonstruiert <code>Document</code>.
     * 
     * @param ois
     *            ObjectInputStream aus dem gelesen wird
     * @throws IOException
     *             Fehler beim Zugriff auf <code>ObjectInputStream</code>
     * @throws ClassNotFoundException
     *             Ergibt sich.
     * @see java.io.ObjectInputStream
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        LOGGER.trace("<BMUDokumentImpl.readObject>");
        ois.defaultReadObject();
        // _doc and _size are transient, so both are rebuilt here from the length-prefixed XML
        // bytes.
        _doc = readDocument(ois);
    }

    /**
     * Schreibt <code>Document</code> in kodierter Form in <code>
     * ObjectOutputStream</code> nach.
     * 
     * @param doc
     *            zu schreibendes Document
     * @param oos
     *            ObjectOutputStream in den geschrieben wird
     * @throws IOException
     *             Fehler bei Zugriff auf <code>ObjectOutputStream</code>
     */
    private void writeDocument(ObjectOutputStream oos, Document doc) throws IOException {
        if (doc == null) {
            // A length of 0 marks "no document"; readDocument maps it back to null.
            oos.writeInt(0);
        } else {
            byte[] bytes = null;
            try {
                // The transient Document is written as XML bytes behind an int length prefix. A
                // serialization failure becomes an IOException, the only checked type writeObject
                // may throw.
                bytes = DocumentController.serialize(doc);
            } catch (BMUException e) {
                LOGGER.error("<BMUDokumentImpl.writeDocument> Fehler", e);
                throw new IOException(e.getMessage());
            }
            oos.writeInt(bytes.length);
            // An empty serialization writes only the length 0, which reads back as a null
            // document.
            if (bytes.length > 0) {
                oos.write(bytes);
            } else {
                LOGGER.error("Unerwarteter Zustand: Länge des Bytearray kleiner 1 ("
                        + Integer.toString(bytes.length) + ")");
            }
        }
    }

    /**
     * Liest XML Daten aus kodierter Form aus <code>ObjectInputStream</code>
     * und rekonstruiert <code>Document</code>
     * 
     * @param ois
     *            ObjectInputStream aus dem gelesen wird
     * @return die rekonstruierten Document-Daten
     * @throws IOException
     *             Fehler beim Zugriff auf <code>ObjectInputStream</code>
     */
    private Document readDocument(ObjectInputStream ois) throws IOException {
        Document doc = null;
        int len;

        len = ois.readInt();
        // A zero or negative length yields a null document and leaves _size at its default 0.
        if (len > 0) {
            byte[] buf;
            buf = new byte[len];
            ois.readFully(buf);
            // Size comes from the serialized bytes, which may differ from the size of the
            // originally parsed input.
            _size = buf.length;
            try {
                doc = DocumentController.parse(buf);
            } catch (BMUException e) {
                LOGGER.error("<BMUDokumentImpl.readDocument> Fehler", e);
                throw new IOException(e.getMessage());
            }
        }
        return doc;
    }

    /**
     * Liefert Wert von validateParse.
     * @return validateParse 
     */
    public static boolean isValidateParse() {
        return _validateParse;
    }

    /**
     * Setzt Wert für validateParse.
     * @param validateParse Wert für validateParse
     */
    public static void setValidateParse(boolean validateParse) {
        // Static, so the switch applies to every later parse call in this class loader, not to one
        // document.
        _validateParse = validateParse;
    }
    
    /**
     * Schemavalidation beim Parsen durchführen?
     */
    private static boolean _validateParse = true;
}

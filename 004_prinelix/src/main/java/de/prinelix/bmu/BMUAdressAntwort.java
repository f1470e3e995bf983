/*
 * Reads a parsed BMU message once, when the object is built, and keeps either the address hits or
 * the error details from it. The constructor stores the document and the temp-file path, then
 * calls init, whose boolean result becomes the initialized flag; callers should check
 * isInitialized before relying on the other getters. init branches on the message type. An address
 * answer fills a list of BMUAdressAntwortEntry objects from the zks:Liste elements and sets the
 * hit count. A Quittung copies class, level and description into the error fields, and any other
 * type records a fixed error. No method after the constructor changes these fields.
 */
package de.prinelix.bmu;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.BMUMessageType;
import de.prinelix.xml.XPathFacade;
import de.prinelix.xml.XmlException;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Auswertung eines BMUDokuments für die Nachricht <i>ZKS_Adressantwort</i>
 * bzw. <i>Quittung</i>.
 */
public class BMUAdressAntwort {
    static { BmuNamespaceContext.getNamespaceContext(); } // installs the BMU prefixes in XPathFacade

    private static final Logger _logger = LogManager.getLogger(BMUAdressAntwort.class);
    private boolean _initialized = false; // flag, ob die Initialisierung erfolgreich war
    private BMUDokument _doc = null;
    /**
     * Hit count, -1 until init sets it; it stays -1 for a Quittung or an unexpected type, and also
     * when the document is null or an XPath error occurs before it is set.
     */
    private int _treffer = -1;
    /**
     * Kept only to be handed back by getTempFilePath; nothing in this class reads the file.
     */
    private String _tempFilePath = null;

    // Informationen im Fehlerfall
    private String _fehlerKlasse = null;
    /**
     * The three error fields are filled only by the Quittung and default branches and stay null
     * for an address answer.
     */
    private String _fehlerStufe = null;
    private String _fehlerMeldung = null;

    // Adressliste im Erfolgsfall
    private List<BMUAdressAntwortEntry> _adressListe = new ArrayList<BMUAdressAntwortEntry>();


    /***
     * Konstruktor
     * 
     * @param doc BMUDokument
     * @param tempFilePath Pfad zur Datei mit dem Rohdokument
     */
    public BMUAdressAntwort(BMUDokument doc, String tempFilePath) {
        _doc = doc;
        _tempFilePath = tempFilePath;
        // init runs after _doc is assigned because it reads the message type through the field,
        // not through its parameter.
        _initialized = init(doc);
    }


    /**
     * Initialisiert die Daten dieses Objekts.
     * 
     * @param doc BMUDokument
     */
    private boolean init(BMUDokument doc) {
        // retVal stays false when doc is null or an XmlException is thrown, which makes
        // isInitialized report false.
        boolean retVal = false;
        if ((doc != null)) {
            final XPathFacade xpf = XPathFacade.getInstance();
            try {
                // Überprüfen, ob es eine ZKS_Adressantwort oder eine Quittung ist
                final BMUMessageType bmt = _doc.getMessageType();
                switch (bmt.getEnumType()) {

                // Adressantwort
                case Adressantwort:
                    NodeList nl = xpf.evaluateNodeList(doc.getDocument(),
                            "/msg:Nachricht/msg:Nutzdaten/zks:Adressantwort/zks:Liste");
                    // Each zks:Liste element counts as one hit, e.g. three Liste elements give
                    // _treffer 3 and three entries, added in node-list order.
                    if ((nl != null) && (nl.getLength() > 0)) {
                        _treffer = nl.getLength();
                        for (int i = 0; i < nl.getLength(); i++) {
                            final Node n = nl.item(i);
                            BMUAdressAntwortEntry adresse = new BMUAdressAntwortEntry((Element) n);
                            _adressListe.add(adresse);
                        }
                    } else {
                        // With no Liste elements the count comes from Trefferanzahl instead,
                        // narrowed to int by the cast, so a value of 2.0 becomes 2.
                        _treffer = (int) xpf.evalNumber(doc.getDocument().getDocumentElement(),
                                "/msg:Nachricht/msg:Nutzdaten/zks:Adressantwort/zks:Trefferanzahl");
                    }
                    break;

                // Fehler
                case Quittung:
                    // A Quittung means the query was answered with an error, so the hit count is
                    // -1 as the getter's contract states.
                    _treffer = -1;
                    _fehlerKlasse = xpf.evaluate(doc.getDocument(),
                            "/msg:Nachricht/msg:Nutzdaten/msg:Quittung/msg:Meldung/msg:Klasse");
                    _fehlerStufe = xpf.evaluate(doc.getDocument(),
                            "/msg:Nachricht/msg:Nutzdaten/msg:Quittung/msg:Meldung/msg:Stufe");
                    _fehlerMeldung = xpf.evaluate(doc.getDocument(),
                            "/msg:Nachricht/msg:Nutzdaten/msg:Quittung/msg:Meldung/msg:Beschreibung");
                    break;

                default:
                	// Any other message type is turned into a synthetic error with class SONSTIGES
                	// and level FATAL, so callers can treat it through the same error getters as a
                	// Quittung.
                	_treffer = -1;
                	_fehlerKlasse = "SONSTIGES";
                	_fehlerStufe = "FATAL";
                	_fehlerMeldung = "Unerwarteter Dokumenttyp: " + bmt.toString();
                    _logger.warn("Unerwarteter Dokumenttyp: " + bmt.toString());
                    break;
                }
                // Reached for every branch, including the unexpected type, so initialized means
                // the XPath reads succeeded, not that the answer holds addresses.
                retVal = true;
            } catch (XmlException e) {
                _logger.error("Fehler bei der XPath Auswertung", e);
            }
        }
        return retVal;
    }


    /**
     * @return Initialisierungs-Flag dieses BMUAdressAntwort-Objekts
     */
    public boolean isInitialized() {
        return _initialized;
    }


    /***
     * @return BMUDokument
     */
    public BMUDokument getDocument() {
        return _doc;
    }


    /**
     * Anzahl der Treffer
     * 
     * @return Anzahl der gefundenen Treffer. Falls die Abfrage mit einer Fehlermeldung beantwortet wurde, ist die
     *         Trefferzahl -1
     */
    public int getTreffer() {
        return _treffer;
    }


    /***
     * @return Liste aller Adressen im Ergebnis
     */
    public List<BMUAdressAntwortEntry> getAdressListe() {
        // Returns the internal list itself; it is empty unless the message was an address answer
        // with Liste elements.
        return _adressListe;
    }

    public String getTempFilePath() {
        return _tempFilePath;
    }


    /**
     * Null unless the message was a Quittung or an unexpected type; the same holds for the level
     * and message getters below.
     */
    public String getFehlerKlasse() {
        return _fehlerKlasse;
    }


    public String getFehlerStufe() {
        return _fehlerStufe;
    }


    public String getFehlerMeldung() {
        return _fehlerMeldung;
    }

}

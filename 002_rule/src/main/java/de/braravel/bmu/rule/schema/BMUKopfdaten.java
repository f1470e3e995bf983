package de.braravel.bmu.rule.schema;

import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.xpath.XPathFassade;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class holds the sender, recipient and reply-address access data from a message header.
 * toXml writes them back with sender and recipient swapped, for the response.
 */
public class BMUKopfdaten {

    private static final Log LOGGER = LogFactory.getLog(BMUKopfdaten.class);

    /** XPath-Ausdruck: Absender.*/
    private static final String XPATH_ABSENDER = "/msg:Nachricht/msg:Kopfdaten/msg:Absender";

    /** XPath-Ausdruck: Empfaenger.*/
    private static final String XPATH_EMPFAENGER = "/msg:Nachricht/msg:Kopfdaten/msg:Empfaenger";

    /** XPath-Ausdruck: Antwort.*/
    private static final String XPATH_ANTWORT = "/msg:Nachricht/msg:Kopfdaten/msg:Antwort";

    /** XPath-Ausdruck: Zugangstyp.*/
    private static final String XPATH_ZUGANGSTYP = "/@lib:Zugangstyp";

    /** XPath-Ausdruck: Text.*/
    private static final String XPATH_TEXT = "/lib:Text";

    /** XPath-Ausdruck: Struktur.*/
    private static final String XPATH_STRUKTUR = "/lib:Struktur";

    /** XPath-Ausdruck: BehoerdlicheNummer.*/
    private static final String XPATH_BETRIEB = "/lib:BehoerdlicheNummer";

    /** XPath-Ausdruck: Provider.*/
    private static final String XPATH_PROV = "/lib:Provider";

    /** XPath-Ausdruck: Zusatzangaben.*/
    private static final String XPATH_ZUSATZ = "/lib:Zusatzangaben";

    /** XPath-Ausdruck: BehoerdlicheNr.*/
    private static final String XPATH_BEHNR = "/lib:BehoerdlicheNr";

    /** XPath-Ausdruck: Pruefziffer.*/
    private static final String XPATH_PRZ = "/lib:Pruefziffer";

    /** XPath-Ausdruck: Rolle.*/
    private static final String XPATH_ROLLE = "/@lib:ATBRolle";

    /**
     * The constructor argument is kept but never used for output: toXml writes the constant name
     * (for example BEVERZ), and reading uses valueOf on that name, not on the short code.
     */
    public static enum Rolle {
        ERZ("ERZ"),
        BEF("BEF"),
        ZWL("ZWL"),
        ENT("ENT"),
        BEH("BEH"),
        BEVERZ("BVE"),
        PROV("PRV"),
        MAK("MAK"),
        SONST("SNT");

        private String _idRolle;

        private Rolle(String idRolle) {
            _idRolle = idRolle;
        }

        public String getIDRolle() {
            return _idRolle;
        }
    };

    public static enum Zugangstyp {
        ZKS,
        OSCI,
        EMAIL,
        SONST;
    };

    /**
     * Absender.
     *
     */
    private BMUZugang _absender;

    /**
     * Empfaenger.
     *
     */
    private BMUZugang _empfaenger;

    /**
     * Antwort.
     *
     */
    private BMUZugang _antwort;

    public abstract class BMUZugang {

        /**
         * Zugangstyp.
         *
         */
        private Zugangstyp _zugangsTyp;

        /**
         * @param typ Zugangstyp
         */
        BMUZugang(final Zugangstyp typ) {
            _zugangsTyp = typ;
        }

        /**
         * @return the zugangsTyp
         */
        public final Zugangstyp getZugangstyp() {
            return _zugangsTyp;
        }

        /**
         * Erzeugt das XML-Element
         * @param doc Document
         * @return Element
         */
        public abstract Element toXml(final Document doc);

    }

    public class BMUZugangText extends BMUZugang {

        /**
         * Text des Zugangs.
         *
         */
        private String _text;

        /**
         * @param typ Zugangstyp
         * @param text String
         */
        BMUZugangText(final Zugangstyp typ, final String text) {
            super(typ);
            _text = text;
        }

        /**
         * @return the text
         */
        public final String getText() {
            return _text;
        }

        /**
         * Erzeugt das XML-Element
         *
         * @param doc Document
         * @return Element
         */
        @Override
        public final Element toXml(final Document doc) {
            Element text = doc.createElementNS(Namespace.TypenBibliothek.getUri(),
                                               Namespace.TypenBibliothek.getPrefix() + ":Text");
            text.setTextContent(_text);
            return text;
        }

    }

    public class BMUZugangStruktur extends BMUZugang {

        /**
         * Behoerdliche Nummer.
         *
         */
        private BehoerdlicheNummer _behNummer;

        /**
         * Behoerdliche Nummer des Providers.
         *
         */
        private BehoerdlicheNummer _provider;

        /**
         * Zusatzangaben.
         *
         */
        private String _zusatzAngaben;

        /**
         * @param typ Zugangstyp
         * @param btr BehoerdlicheNummer
         * @param prov Provider
         * @param zusatz String
         */
        BMUZugangStruktur(final Zugangstyp typ,
                          final BehoerdlicheNummer btr,
                          final BehoerdlicheNummer prov,
                          final String zusatz) {

            super(typ);
            _behNummer = btr;
            _provider = prov;
            _zusatzAngaben = zusatz;
        }

        /**
         * @return the behNummer
         */
        public final BehoerdlicheNummer getBehNummer() {
            return _behNummer;
        }

        /**
         * @return the provider
         */
        public final BehoerdlicheNummer getProvider() {
            return _provider;
        }

        /**
         * @return the zusatzAngaben
         */
        public final String getZusatzangaben() {
            return _zusatzAngaben;
        }

        /*
         * @see de.braravel.bmu.rule.schema.BMUKopfdaten.BMUZugang#toXml(org.w3c.dom.Document)
         */
        @Override
        public final Element toXml(final Document doc) {
            Element struktur = doc.createElementNS(Namespace.TypenBibliothek.getUri(),
                                                   Namespace.TypenBibliothek.getPrefix() + ":Struktur");
            // _behNummer is not null-checked, unlike _provider. A Struktur read without a
            // BehoerdlicheNummer fails here.
            Element behoerdlicheNummer = _behNummer.toXml(doc, "BehoerdlicheNummer");
            struktur.appendChild(behoerdlicheNummer);
            if (_provider != null) {
                Element provider = _provider.toXml(doc, "Provider");
                struktur.appendChild(provider);
            }
            if (_zusatzAngaben != null) {
                Element zusatzangaben = doc.createElementNS(Namespace.TypenBibliothek.getUri(),
                                                            Namespace.TypenBibliothek.getPrefix() + ":Zusatzangaben");
                zusatzangaben.setTextContent(_zusatzAngaben);
                struktur.appendChild(zusatzangaben);
            }
            return struktur;
        }

    }

    public static class BehoerdlicheNummer {

        /**
         * Behoerdliche Nr.
         *
         */
        private  String _behNr;

        /**
         * Pruefziffer.
         *
         */
        private String _pz;

        /**
         * Rolle.
         *
         */
        private Rolle _rolle;

        /**
         * @param behNr String
         * @param pz String
         * @param rolle Rolle
         */
        public BehoerdlicheNummer(final String behNr, final String pz, final Rolle rolle) {
            _behNr = behNr;
            _pz = pz;
            _rolle = rolle;
        }

        /**
         * @return the behNr
         */
        public final String getBehNr() {
            return _behNr;
        }

        /**
         * @return the pz
         */
        public final String getPZ() {
            return _pz;
        }

        /**
         * @return the rolle
         */
        public final Rolle getRolle() {
            return _rolle;
        }

        /**
         * Erzeugt das XML-Element
         *
         * @param doc Document
         * @param name String
         * @return Element
         */
        public final Element toXml(final Document doc, final String name) {
            Element behoerdlicheNummer = doc.createElementNS(Namespace.TypenBibliothek.getUri(),
                                                             Namespace.TypenBibliothek.getPrefix() + ":" + name);
            behoerdlicheNummer.setAttributeNS(Namespace.TypenBibliothek.getUri(),
                                              Namespace.TypenBibliothek.getPrefix() + ":ATBRolle",
                                              _rolle.toString());
            Element behoerdlicheNr = doc.createElementNS(Namespace.TypenBibliothek.getUri(),
                                                         Namespace.TypenBibliothek.getPrefix() + ":BehoerdlicheNr");
            behoerdlicheNr.setTextContent(_behNr);
            behoerdlicheNummer.appendChild(behoerdlicheNr);
            Element pruefziffer = doc.createElementNS(Namespace.TypenBibliothek.getUri(),
                                                      Namespace.TypenBibliothek.getPrefix() + ":Pruefziffer");
            pruefziffer.setTextContent(_pz);
            behoerdlicheNummer.appendChild(pruefziffer);
            return behoerdlicheNummer;
        }
    }

    /**
     * Liest die Behördliche Nummer aus dem Dokument.
     * @param doc Document
     * @param xPath String
     * @return BehoerdlicheNummer
     * @throws BMUException Fehler beim Zugriff auf das Dokument.
     */
    private BehoerdlicheNummer getBehoerdlicheNummer(final Document doc, final String xPath) throws BMUException {
        BehoerdlicheNummer behNummer = null;
        XPathFassade xf = XPathFassade.getInstance();
        Element root = doc.getDocumentElement();
        try {
            // When the element is absent this returns null rather than throwing.
            if (xf.evalBool(root, "count(" + xPath + ") > 0")) {
                String behNr = xf.evaluate(doc, xPath + XPATH_BEHNR);
                String prz = xf.evaluate(doc, xPath + XPATH_PRZ);
                String r = xf.evaluate(doc, xPath + XPATH_ROLLE);
                // trim strips surrounding whitespace. A missing or unknown role still throws
                // IllegalArgumentException, which is not converted into a BMUException.
                Rolle rolle = Rolle.valueOf(r.trim());
                behNummer = new BehoerdlicheNummer(behNr, prz, rolle);
            }
            return behNummer;
        } catch (XPathExpressionException e) {
            throw new BMUException("Fehler beim Auswerten des XPath-Ausdrucks", e);
        }
    }

    /**
     * Liest den Zugang aus dem Dokument.
     * @param doc Document
     * @param xPath String
     * @return BMUZugang
     * @throws BMUException Fehler beim Zugriff auf das Dokument.
     */
    private BMUZugang getZugang(final Document doc, final String xPath) throws BMUException {
        BMUZugang zugang = null;
        XPathFassade xf = XPathFassade.getInstance();
        Element root = doc.getDocumentElement();
        try {
            if (xf.evalBool(root, "count(" + xPath + ") > 0")) {
                String typ = xf.evaluate(doc, xPath + XPATH_ZUGANGSTYP);
                // An empty or unknown access type falls back to OSCI and is only logged, not
                // treated as an error.
                Zugangstyp zt = Zugangstyp.OSCI;
                try {
                    zt = Zugangstyp.valueOf(typ.trim());
                } catch (IllegalArgumentException iae) {
                    LOGGER.info("Unbekannter Zugangstyp: " + typ);
                }
                // A Text child takes precedence; otherwise the access is read as a Struktur, even
                // if that element is missing.
                if (xf.evalBool(root, "count(" + xPath + XPATH_TEXT + ") > 0")) {
                    String text = xf.evaluate(doc, xPath + XPATH_TEXT);
                    zugang = new BMUZugangText(zt, text);
                } else {
                    BehoerdlicheNummer btr = getBehoerdlicheNummer(doc, xPath + XPATH_STRUKTUR + XPATH_BETRIEB);
                    BehoerdlicheNummer prov = getBehoerdlicheNummer(doc, xPath + XPATH_STRUKTUR + XPATH_PROV);
                    String zusatz = null;
                    // Zusatzangaben stays null when the element is absent, so toXml omits it; an
                    // empty element gives an empty string instead.
                    if (xf.evalBool(doc.getDocumentElement(), "count(" + xPath + XPATH_STRUKTUR + XPATH_ZUSATZ + ") > 0")) {
                        zusatz = xf.evaluate(doc, xPath + XPATH_STRUKTUR + XPATH_ZUSATZ);
                    }
                    zugang = new BMUZugangStruktur(zt, btr, prov, zusatz);
                }
            }
            return zugang;
        } catch (XPathExpressionException e) {
            throw new BMUException("Fehler beim Auswerten des XPath-Ausdrucks", e);
        }
    }

    /**
     * Liest die Kopfdaten aus der Nachricht.
     * @param doc Document
     * @throws BMUException Fehler beim Zugriff auf das Dokument.
     */
    private void init(final Document doc) throws BMUException {
        // Each part is null if its element is absent from the header.
        _absender = getZugang(doc, XPATH_ABSENDER);
        _empfaenger = getZugang(doc, XPATH_EMPFAENGER);
        _antwort = getZugang(doc, XPATH_ANTWORT);
    }

    /**
     * @return the absender
     */
    public final BMUZugang getAbsender() {
        return _absender;
    }

    /**
     * @return the empfaenger
     */
    public final BMUZugang getEmpfaenger() {
        return _empfaenger;
    }

    /**
     * @return the antwort
     */
    public final BMUZugang getAntwort() {
        return _antwort;
    }

    /**
     * Liest die Kopfdaten aus der Nachricht.
     * @param msg Document
     * @return BMUKopfdaten
     * @throws BMUException Fehler beim Zugriff auf das Dokument.
     */
    public static BMUKopfdaten getKopfdaten(final Document msg) throws BMUException {
        BMUKopfdaten kp = new BMUKopfdaten();
        kp.init(msg);
        return kp;
    }

    /**
     * Erzeugt die Kopfdaten der Antwort als XML-Element, mit vertauschtem Absender und Empfaenger.
     * @param doc Document
     * @return Element
     */
    public final Element toXml(final Document doc) {
        Element kopfdaten = null;
        // Both the sender and the recipient are required, otherwise null is returned. This makes
        // the inner check on _empfaenger redundant.
        if (getEmpfaenger() != null && getAbsender() != null) {
            kopfdaten = doc.createElementNS(Namespace.Nachricht.getUri(), Namespace.Nachricht.getPrefix() + ":Kopfdaten");
            if (_empfaenger != null) {
                Element absender = doc.createElementNS(Namespace.Nachricht.getUri(), Namespace.Nachricht.getPrefix() + ":Absender");
                // The original recipient becomes the sender of the response and keeps its own
                // access type.
                absender.appendChild(_empfaenger.toXml(doc));
                absender.setAttributeNS(Namespace.TypenBibliothek.getUri(),
                                        Namespace.TypenBibliothek.getPrefix() + ":Zugangstyp",
                                        _empfaenger.getZugangstyp().toString());
                kopfdaten.appendChild(absender);
            }
            BMUZugang empfZugang = null;
            // Entweder die Antwort oder der Absender
            if (_antwort != null) {
                empfZugang = _antwort;
            } else if (_absender != null) {
                empfZugang = _absender;
            }
            if (empfZugang != null) {
                Element empfaenger = doc.createElementNS(Namespace.Nachricht.getUri(), Namespace.Nachricht.getPrefix() + ":Empfaenger");
                empfaenger.appendChild(empfZugang.toXml(doc));
                empfaenger.setAttributeNS(Namespace.TypenBibliothek.getUri(),
                                          Namespace.TypenBibliothek.getPrefix() + ":Zugangstyp",
                                          Zugangstyp.ZKS.toString());
                kopfdaten.appendChild(empfaenger);
            }
        } else {
            LOGGER.debug("Keine Empfänger und kein Absender eingetragen");
        }
        return kopfdaten;
    }

}

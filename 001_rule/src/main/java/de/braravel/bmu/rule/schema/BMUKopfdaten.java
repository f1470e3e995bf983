package de.braravel.bmu.rule.schema;

import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.xpath.XPathFassade;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * Diese Klasse beinhaltet die BMU-Kopfdaten.
 *
 **/
public class BMUKopfdaten {

    /** Ein Logger f&uuml;r diese Klasse. */
    private static final Log    LOGGER = LogFactory.getLog(BMUKopfdaten.class);
    // Namespace: msg
    /** XPath-Ausdruck f&uuml;r den Absender. */
    private static final String XPATH_ABSENDER = "/msg:Nachricht/msg:Kopfdaten/msg:Absender";

    /** XPath-Ausdruck f&uuml;r den Empfaenger. */
    private static final String XPATH_EMPFAENGER = "/msg:Nachricht/msg:Kopfdaten/msg:Empfaenger";

    /** XPath-Ausdruck f&uuml;r die Antwort. */
    private static final String XPATH_ANTWORT = "/msg:Nachricht/msg:Kopfdaten/msg:Antwort";

    // Namespace: lib
    /** XPath-Ausdruck f&uuml;r Zugangstyp. */
    private static final String XPATH_ZUGANGSTYP = "/@lib:Zugangstyp";

    /** XPath-Ausdruck f&uuml;r den Text. */
    private static final String XPATH_TEXT = "/lib:Text";

    /** XPath-Ausdruck f&uuml;r die BMU-Struktur. */
    private static final String XPATH_STRUKTUR = "/lib:Struktur";

    /** XPath-Ausdruck f&uuml;r die Behoerdliche Nummer. */
    private static final String XPATH_BETRIEB = "/lib:BehoerdlicheNummer";

    /** XPath-Ausdruck f&uuml;r den Provider. */
    private static final String XPATH_PROV = "/lib:Provider";

    /** XPath-Ausdruck f&uuml;r die Zusatzangaben. */
    private static final String XPATH_ZUSATZ = "/lib:Zusatzangaben";

    /** XPath-Ausdruck f&uuml;r die Behoerdliche Nr.. */
    private static final String XPATH_BEHNR = "/lib:BehoerdlicheNr";

    /** XPath-Ausdruck f&uuml;r die Pruefziffer. */
    private static final String XPATH_PRZ = "/lib:Pruefziffer";

    /** XPath-Ausdruck f&uuml;r die ATBRolle. */
    private static final String XPATH_ROLLE = "/@lib:ATBRolle";

    /** Der Absender des Schreibens. */
    private BMUZugang _absender;

    /** Der Empf&auml;nger des Schreibens. */
    private BMUZugang _empfaenger;

    /** Die Antwort an den Absender. */
    private BMUZugang _antwort;

    /**
     * Rolle.
     */
    public enum Rolle {
        /** ERZ. */
        ERZ("ERZ"),
        /** BEF. */
        BEF("BEF"),
        /** ZWL. */
        ZWL("ZWL"),
        /** ENT. */
        ENT("ENT"),
        /** BEH. */
        BEH("BEH"),

        /** BEV. */
        BEVERZ("BVE"),

        /** PROV. */
        PROV("PRV"),

        /** MAK. */
        MAK("MAK"),

        /** SONST. */
        SONST("SNT");

        /** Es wird der IDRolle kodiert. */
        private String _idRolle;

        /**
         * The stored code can differ from the constant name, for example BEVERZ holds "BVE" and
         * PROV holds "PRV".
         */
        private Rolle(final String idRolle) {
            _idRolle = idRolle;
        }

        /**
         * Liefert die {@code IDRolle} als String.
         *
         * @return die ID der Rolle
         */
        public String getIDRolle() {
            return _idRolle;
        }
    }

    /**
     * Definition der m&ouml;glichen Zugangstypen.
     */
    public enum Zugangstyp {
        /** ZKS. */
        ZKS,
        /** OSCI. */
        OSCI,
        /** EMAIL. */
        EMAIL,
        /** Sonstige. */
        SONST;
    }

    /**
     * Die Klasse kapselt Informationen &uuml;ber BMU Zug&auml;nge.
     *
     * - Absender
     * - Empf&auml;nger der Nachricht
     * - evtl. Antwort
     */
    public abstract class BMUZugang {
        /** Enth&auml;lt den Typ des Zugangs. */
        private Zugangstyp _zugangsTyp;

        /**
         * Instantiiert ein neues Objekt des Typs BMUZugang.
         *
         * @param typ - Zugangstyp
         */
        BMUZugang(final Zugangstyp typ) {
            // BMUZugang is an inner (non-static) class, so instances can only be created through a
            // BMUKopfdaten object.
            _zugangsTyp = typ;
        }

        /**
         * Liefert den  Zugangstyp.
         *
         * @return der Typ
         */
        public final Zugangstyp getZugangstyp() {
            return _zugangsTyp;
        }

        /**
         * Hier werden die Daten des Zugangs in den angegebenen Knoten eingesetzt.
         *
         * @param doc - das XML-Dokument
         * @return die Nachricht
         */
        public abstract Element toXml(Document doc);
    }

    /**
     * Die beh&ouml;rdliche Nummer besteht ist ein String, Pruefziffer und Rolle.
     *
     * Die Rolle ist nur f&uuml;r Absender- und Antwort-Adressen n&ouml;tig.
     */
    public static class BehoerdlicheNummer {

        /** Beh&ouml;rdliche Nummer. */
        private String _behNr;

        /** Pr&uuml;fziffer. */
        private String _pz;

        /** Rolle f&uuml;r Absender/Antwort. */
        private Rolle _rolle;


        /**
         * Eine beh&ouml;rdliche Nummer besteht ist ein String, Pruefziffer und Rolle-Feld.
         *
         * Die Rolle ist nur f&uuml;r Absender- und Antwort-Adressen n&ouml;tig.
         *
         * @param behNr - Beh&ouml;rdliche Nummer
         * @param pz - Pr&uuml;fziffer
         * @param rolle - Rolle (nur f&uuml;r Absender/Antwort)
         */
        public BehoerdlicheNummer(final String behNr, final String pz, final Rolle rolle) {
            _behNr = behNr;
            _pz = pz;
            _rolle = rolle;
        }

        /**
         * Liefert die beh&ouml;rdliche Nummer.
         *
         * @return Beh&ouml;rdliche Nummer
         */
        public final String getBehNr() {
            return _behNr;
        }

        /**
         * Liefert die Pr&uuml;fziffer.
         *
         * @return die Pr&uuml;fziffer
         */
        public final String getPZ() {
            return _pz;
        }

        /**
         * Liefert die Rolle f&uuml;r Absender/Antwort.
         *
         * @return die Rolle
         */
        public final Rolle getRolle() {
            return _rolle;
        }

        /**
         * Erzeugt eine Beh&ouml;rdliche Nummer mit der Rolle f&uuml;r Antwort/Absender.
         *
         * @param doc - das Xml-Dokument
         * @param name - der Name des Nummern-Knoten
         * @return der neue Knoten
         */
        public final Element toXml(final Document doc, final String name) {

            Element behoerdlicheNummer = doc.createElementNS(
                    Namespace.TypenBibliothek.getUri(),
                    Namespace.TypenBibliothek.getPrefix()
                    + ":"
                    + name);

            // The attribute is written from the enum constant name (the schema's values), not from
            // getIDRolle, and only for a role that is set.
            if (_rolle != null) {
                behoerdlicheNummer.setAttributeNS(
                        Namespace.TypenBibliothek.getUri(),
                        Namespace.TypenBibliothek.getPrefix()
                        + ":ATBRolle",
                        _rolle.toString());
            }

            Element behoerdlicheNr = doc.createElementNS(
                    Namespace.TypenBibliothek.getUri(),
                    Namespace.TypenBibliothek.getPrefix()
                    + ":BehoerdlicheNr");
            // A null number or check digit leaves the element empty instead of failing.
            behoerdlicheNr.setTextContent(_behNr);
            behoerdlicheNummer.appendChild(behoerdlicheNr);

            Element pruefziffer = doc.createElementNS(
                    Namespace.TypenBibliothek.getUri(),
                    Namespace.TypenBibliothek.getPrefix()
                    + ":Pruefziffer");
            pruefziffer.setTextContent(_pz);
            behoerdlicheNummer.appendChild(pruefziffer);

            return behoerdlicheNummer;
        }
    }

    /**
     * Die Klasse enth&auml;lt im Unterschied zur Klasse BMUZugangText genauere Daten &uuml;ber den Zugang.
     */
    public class BMUZugangStruktur extends BMUZugang {

        /** Behoerdliche Nummer. */
        private BehoerdlicheNummer _behNummer;

        /** Der Provider. */
        private BehoerdlicheNummer _provider;

        /** Zus&auml;tzliche Angaben. */
        private String _zusatzAngaben;

        /**
         * Instantiiert ein neues Objekt des Typs BMUZugangStruktur.
         *
         * @param typ - Zugangstyp
         * @param btr - Behoerdliche Nummer
         * @param prov - Provider
         * @param zusatz - Zus&auml;tzliche angaben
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
         * Liefert die Behoerdliche Nummer.
         *
         * @return die Behoerdliche Nummer
         */
        public final BehoerdlicheNummer getBehNummer() {
            return _behNummer;
        }

        /**
         * Liefert den Provider.
         *
         * @return der Provider
         */
        public final BehoerdlicheNummer getProvider() {
            return _provider;
        }

        /**
         * Liefert Zusatzangaben.
         *
         * @return Zusatzangaben
         */
        public final String getZusatzangaben() {
            return _zusatzAngaben;
        }

        /**
         * Hier werden die Daten des Zugangs mit einer detailierten Beschreibung
         * des Zugangs in den angegebenen Knoten eingesetzt.
         *
         * @param doc - das XML-Dokument
         *
         * @return der Knoten
         */
        @Override
        public final Element toXml(final Document doc) {

            // das Struktur-Element
            Element struktur = doc.createElementNS(
                    Namespace.TypenBibliothek.getUri(),
                    Namespace.TypenBibliothek.getPrefix()
                    + ":Struktur");

            // den behoerdlichen Nummern-Knoten anlegen; getBehoerdlicheNummer returns null when the
            // Struktur holds no BehoerdlicheNummer, and then none is written.
            if (_behNummer != null) {
                Element behoerdlicheNummer = _behNummer.toXml(doc, "BehoerdlicheNummer");
                struktur.appendChild(behoerdlicheNummer); // und an die Struktur anhaengen
            }

            // Provider and additional data are optional and are written only if present, always
            // after the authority number.
            if (_provider != null) {
                Element provider = _provider.toXml(doc, "Provider");
                struktur.appendChild(provider);
            }

            if (_zusatzAngaben != null) {
                Element zusatzangaben = doc.createElementNS(
                        Namespace.TypenBibliothek.getUri(),
                        Namespace.TypenBibliothek.getPrefix()
                        + ":Zusatzangaben");

                zusatzangaben.setTextContent(_zusatzAngaben);
                struktur.appendChild(zusatzangaben);
            }
            return struktur;
        }
    }

    /**
     * Die Klasse enth&auml;lt einen Zugang ohne weitere Spezifizierung.
     * (Nur der String wird dargestellt.)
     */
    public class BMUZugangText extends BMUZugang {

        /** Der Text. */
        private String _text;

        /**
         * Instantiiert ein neues Objekt des Typs BMUZugangText.
         *
         * @param typ - Zugangstyp
         * @param text - Der Zugang
         */
        BMUZugangText(final Zugangstyp typ, final String text) {
            super(typ);
            _text = text;
        }

        /**
         * Liefert den Text des Knoten.
         *
         * @return der Text
         */
        public final String getText() {
            return _text;
        }

        /**
         * Hier werden die Daten des Zugangs als Text
         * in den angegebenen Knoten eingesetzt.
         *
         * @param doc - das XML-Dokument
         *
         * @return der Knoten
         */
        @Override
        public final Element toXml(final Document doc) {

            Element text = doc.createElementNS(
                    Namespace.TypenBibliothek.getUri(),
                    Namespace.TypenBibliothek.getPrefix()
                    + ":Text");
            text.setTextContent(_text);

            return text;
        }

    }

    /**
     * Holt beh&ouml;rdliche Daten aus einem angegebenen Knoten.
     *
     * @param doc - das Dokument
     * @param xPath - der Knoten mit den Daten
     * @return das Objekt
     * @throws BMUException wenn Fehler beim Holen auftreten
     */
    private BehoerdlicheNummer getBehoerdlicheNummer(final Document doc, final String xPath)
            throws BMUException {

        BehoerdlicheNummer behNummer = null;

        XPathFassade xf = XPathFassade.getInstance();
        final Element root = doc.getDocumentElement();
        try {

            // Returns null when the node is missing, so callers must treat a missing number as
            // optional.
            if (xf.evalBool(root, "count(" + xPath + ") > 0")) {
                final String behNr = xf.evaluate(doc, xPath + XPATH_BEHNR);
                final String prz = xf.evaluate(doc, xPath + XPATH_PRZ);
                final String r = xf.evaluate(doc, xPath + XPATH_ROLLE);
                // The role is optional (only needed for sender and reply); if present it must be
                // one of the constant names after trimming, else the header has a format error.
                Rolle rolle;
                try {
                    rolle = r.trim().isEmpty() ? null : Rolle.valueOf(r.trim());
                } catch (IllegalArgumentException e) {
                    throw new BMUException("Unbekannte Rolle: " + r, e);
                }

                behNummer = new BehoerdlicheNummer(behNr, prz, rolle);
            }

        } catch (XPathExpressionException e) {
            throw new BMUException("Fehler beim Auswerten des XPath-Ausdrucks", e);
        }
        return behNummer;
    }

    /**
     * Holt einen Zugang mit allen Eigenschaften.
     *
     * @param doc - das Dokument
     * @param xPath - der Ausdruck
     * @return das Resultat als Objekt
     * @throws BMUException wenn Fehler beim Auswerten des XPath-Ausdrucks auftreten
     */
    private BMUZugang getZugang(final Document doc, final String xPath) throws BMUException {

        BMUZugang zugang = null;
        XPathFassade xf = XPathFassade.getInstance();
        final Element root = doc.getDocumentElement();
        try {

            // A missing access node yields null, which later decides whether a receipt gets a
            // message envelope.
            if (xf.evalBool(root, "count(" + xPath + ") > 0")) {
                final String typ = xf.evaluate(doc, xPath + XPATH_ZUGANGSTYP);

                // An unknown or empty access type is only logged and falls back to OSCI, so
                // parsing does not fail on it.
                Zugangstyp zt = Zugangstyp.OSCI; // default
                try {
                    zt = Zugangstyp.valueOf(typ.trim());
                } catch (IllegalArgumentException iae) {
                    LOGGER.info("Unbekannter Zugangstyp: " + typ);
                }

                // kann entweder als Text oder als ausführlichere Struktur dargestellt werden

                if (xf.evalBool(root, "count(" + xPath + XPATH_TEXT + ") > 0")) {
                    final String text = xf.evaluate(doc, xPath + XPATH_TEXT);
                    zugang = new BMUZugangText(zt, text);
                } else {
                    BehoerdlicheNummer btr = getBehoerdlicheNummer(doc, xPath + XPATH_STRUKTUR + XPATH_BETRIEB);
                    BehoerdlicheNummer prov = getBehoerdlicheNummer(doc, xPath + XPATH_STRUKTUR + XPATH_PROV);

                    String zusatz = null;
                    // Additional data stays null when missing, so toXml can tell "missing" apart
                    // from an empty string.
                    if (xf.evalBool(doc.getDocumentElement(), "count(" + xPath + XPATH_STRUKTUR + XPATH_ZUSATZ + ") > 0")) {
                        zusatz  = xf.evaluate(doc, xPath + XPATH_STRUKTUR + XPATH_ZUSATZ);
                    }
                    zugang = new BMUZugangStruktur(zt, btr, prov, zusatz);
                }
            }
        } catch (XPathExpressionException e) {
            throw new BMUException("Fehler beim Auswerten des XPath-Ausdrucks", e);
        }
        return zugang;
    }

    /**
     * Initialisiert die Objekte der BMU-Nachricht.
     *
     * @param doc - das XML-Dokument der Nachricht
     * @throws BMUException wenn ein Fehler entsteht
     **/
    private void init(final Document doc) throws BMUException {

        // 1. Absender
        _absender = getZugang(doc, XPATH_ABSENDER);
        // 2. Empfaenger
        _empfaenger = getZugang(doc, XPATH_EMPFAENGER);
        // 3. Antwort
        _antwort = getZugang(doc, XPATH_ANTWORT);
    }

    /**
     * Liefert das Objekt mit dem Absender.
     *
     * @return der Absender der Nachricht
     */
    public final BMUZugang getAbsender() {
        return _absender;
    }

    /**
     * Liefert das Objekt mit dem Empf&auml;nger.
     *
     * @return der Empf&auml;nger der Nachricht
     */
    public final BMUZugang getEmpfaenger() {
        return _empfaenger;
    }

    /**
     * Liefert das Objekt mit der Antwort.
     *
     * @return die Antwort der Nachricht
     */
    public final BMUZugang getAntwort() {
        return _antwort;
    }


    /**
     * Diese Methode liest aus dem XML-Dokument der Nachricht die Kopfdaten.
     *
     * @param doc - das XML-Dokument der Nachricht
     *
     * @return die Kopfdaten der Nachricht
     * @throws BMUException wenn ein Formatfehler vorliegt
     */
    public static BMUKopfdaten getKopfdaten(final Document doc) throws BMUException {
        // The implicit constructor is public; an instance from this factory always has its
        // accesses set by init before use.
        BMUKopfdaten kp = new BMUKopfdaten();
        kp.init(doc);
        return kp;
    }

    /**
     * Generiert ein XML-Element welches die Informationen im BMU-DT beschreibt.
     *
     * @param doc - das XML-Dokument
     * @return BMU-DT-Knoten
     */
    public final Element toXml(final  Document doc) {
        Element kopfdaten = null;

        // Header data is written only when both recipient and sender are present; otherwise null
        // is returned and the caller must handle it.
        if (getEmpfaenger() != null && getAbsender() != null) {

            kopfdaten =
                    doc.createElementNS(Namespace.Nachricht.getUri(), Namespace.Nachricht.getPrefix() + ":Kopfdaten");

            if (_empfaenger != null) {
                // For the receipt, roles are swapped: the original recipient becomes the sender,
                // keeping its own access type.
                Element absender = doc.createElementNS(
                        Namespace.Nachricht.getUri(),
                        Namespace.Nachricht.getPrefix() + ":Absender");
                absender.setAttributeNS(
                        Namespace.TypenBibliothek.getUri(),
                        Namespace.TypenBibliothek.getPrefix() + ":Zugangstyp",
                        _empfaenger.getZugangstyp().toString());
                absender.appendChild(_empfaenger.toXml(doc));
                kopfdaten.appendChild(absender);
            }

            BMUZugang empfZugang = null;

            // The reply address, if any, wins over the original sender as the receipt's recipient,
            // for example Antwort is used even when Absender is set.
            if (_antwort != null) {
                empfZugang = _antwort;
            } else if (_absender != null) {
                empfZugang = _absender;
            }

            if (empfZugang != null) {
                Element empfaenger = doc.createElementNS(
                        Namespace.Nachricht.getUri(),
                        Namespace.Nachricht.getPrefix() + ":Empfaenger");
                // The recipient's access type is always written as ZKS, whatever type the source
                // access had.
                empfaenger.setAttributeNS(
                        Namespace.TypenBibliothek.getUri(),
                        Namespace.TypenBibliothek.getPrefix() + ":Zugangstyp",
                        BMUKopfdaten.Zugangstyp.ZKS.toString());
                empfaenger.appendChild(empfZugang.toXml(doc));
                kopfdaten.appendChild(empfaenger);
            }

        } else {
            LOGGER.debug("Keine Empfänger und kein Absender eingetragen");

        }
        return kopfdaten;
    }
}

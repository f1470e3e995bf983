/*
 * Extracts the sender, recipient and reply-channel entries from the header of a BMU message and
 * writes them into a flat parameter map. getKopfdaten creates the object and runs init, which
 * builds each of the three entries with getAdresse; an entry whose header element is absent stays
 * null. getAdresse chooses between a text form and a structured form that holds two
 * BehoerdlicheNummer values and additional info, each number read through getBehoerdlicheNummer.
 * fillParams then walks these objects; each nested class adds keys under a prefix the caller
 * passes in and returns how many it added, so the counts sum to the total.
 */
package de.prinelix.bmu;

import de.braravel.bmu.rule.BMUDokument;
import de.prinelix.xml.XPathFacade;
import de.prinelix.xml.XmlException;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Klasse zur Repräsentation der ZKS-Kopfdaten <br>
 * <br>
 * <b>Benutzung:</b><br>
 * <code>BMUKopfdaten kopfdaten = BMUKopfdaten.getKopfdaten(bmuDocument);<br>
 * </code>
 */
public class BMUKopfdaten {
    static { BmuNamespaceContext.getNamespaceContext(); } // installs the BMU prefixes in XPathFacade

    private static final Logger _logger = LogManager.getLogger(BMUKopfdaten.class);

    // XPath-Definitionen
    private static final String XPATH_ABSENDER = "/msg:Nachricht/msg:Kopfdaten/msg:Absender";
    private static final String XPATH_EMPFAENGER = "/msg:Nachricht/msg:Kopfdaten/msg:Empfaenger";
    private static final String XPATH_ANTWORT = "/msg:Nachricht/msg:Kopfdaten/msg:Antwort";

    private static final String XPATH_ZUGANGSTYP = "/@lib:Zugangstyp";
    private static final String XPATH_TEXT = "/lib:Text";
    private static final String XPATH_STRUKTUR = "/lib:Struktur";

    /**
     * Suffixes below lib:Struktur; a number path then takes XPATH_BEHNR, XPATH_PRZ or XPATH_ROLLE,
     * e.g. .../msg:Absender/lib:Struktur/lib:Provider/lib:BehoerdlicheNr.
     */
    private static final String XPATH_BETRIEB = "/lib:BehoerdlicheNummer";
    private static final String XPATH_PROV = "/lib:Provider";
    private static final String XPATH_ZUSATZ = "/lib:Zusatzangaben";

    private static final String XPATH_BEHNR = "/lib:BehoerdlicheNr";
    private static final String XPATH_PRZ = "/lib:Pruefziffer";
    private static final String XPATH_ROLLE = "/@lib:ATBRolle";

    // Parameternamen
    public static final String PARAM_ABS_BEHNR = "ABS_BEHNR";
    /**
     * These names equal keys that fillParams builds from prefix plus suffix, e.g. ABS_ + BEHNR;
     * the fillParams methods concatenate the strings themselves and do not read these constants.
     */
    public static final String PARAM_ABS_PRZ = "ABS_PRZ";

    public static final String PARAM_EMPF_BEHNR = "EMPF_BEHNR";
    public static final String PARAM_EMPF_PRZ = "EMPF_PRZ";
    public static final String PARAM_EMPF_ROLLE = "EMPF_ROLLE";

    public static final String PARAM_EMPF_PROV_BEHNR = "EMPF_PROV_BEHNR";
    public static final String PARAM_EMPF_PROV_PRZ = "EMPF_PROV_PRZ";
    public static final String PARAM_EMPF_PROV_ROLLE = "EMPF_PROV_ROLLE";
    public static final String PARAM_EMPF_ZUSATZ = "EMPF_ZUSATZ";

    public static final String PARAM_SPEZ_VER = "SPEZ_VER";
    public static final String PARAM_MSG_UUID = "MSG_UUID";
    public static final String PARAM_MSG_STATUS = "MSG_STATUS";
    public static final String PARAM_BEZUG_MSG_UUID = "BEZUG_MSG_UUID";

    /**
     * Beinhaltet die definierten Rollen
     */
    public static enum Rolle {
        /** Erzeuger */
        ERZ,
        /** Befüller */
        BEF,
        /** Entsorger */
        ENT,
        /** Zwischenlager */
        ZWL,
        /** Behörde */
        BEH,
        /** Makler */
        MAK,
        /** Bevollmächtigter Erzeuger */
        BEVERZ,
        /** Provider */
        PROV,
        /** Unbekannter Typ */
        SONST
    }

    /**
     * Zugangstypen
     */
    public static enum Zugangstyp {
        /** Osci */
        OSCI,
        /** Email */
        EMAIL,
        /** Unbekannt */
        SONST,
        /** ZKS */
        ZKS,
        /** Registratur */
        RGA
    }

    /**
     * This nested type hides the top-level de.prinelix.bmu.BMUAdresse inside this class. As an inner
     * class, it needs an enclosing BMUKopfdaten instance.
     */
    public abstract class BMUAdresse {

        /**
         * Set once from the parsed access type, which is OSCI whenever the attribute does not name
         * a Zugangstyp constant.
         */
        private Zugangstyp _zugangsTyp;


        BMUAdresse(Zugangstyp typ) {
            _zugangsTyp = typ;
        }


        public Zugangstyp getZugangstyp() {
            return _zugangsTyp;
        }


        /**
         * The base contributes no keys; subclasses call it first and add their own count to its
         * result.
         */
        public int fillParams(Map<String, Object> params, String prefix) {
            return 0;
        }

    }

    /**
     * Built from strings already extracted by getBehoerdlicheNummer, unlike the top-level
     * BMUBehoerdlicheNummer, which reads an element; the role is kept as an enum and may be null.
     */
    public class BehoerdlicheNummer {

        private String _behNr;
        private String _pZ;
        private Rolle _rolle;


        public BehoerdlicheNummer(String behNr, String pz, Rolle rolle) {
            _behNr = behNr;
            _pZ = pz;
            _rolle = rolle;
        }


        public String getBehNr() {
            return _behNr;
        }


        public String getPZ() {
            return _pZ;
        }


        public Rolle getRolle() {
            return _rolle;
        }


        /**
         * Adds up to three keys, skipping null values, and returns how many it added: prefix EMPF_
         * with number and check digit set but no role adds EMPF_BEHNR and EMPF_PRZ and returns 2.
         * The role goes into the map as the enum constant, not as a string.
         */
        public int fillParams(Map<String, Object> params, String prefix) {
            int result = 0;
            if (_behNr != null) {
                params.put(prefix + "BEHNR", _behNr);
                result++;
            }
            if (_pZ != null) {
                params.put(prefix + "PRZ", _pZ);
                result++;
            }
            if (_rolle != null) {
                params.put(prefix + "ROLLE", _rolle);
                result++;
            }
            return result;
        }

    }

    /**
     * Filled by init; each is null when its header element is missing or reading it failed.
     */
    private BMUAdresse _absender;
    private BMUAdresse _empfaenger;
    private BMUAdresse _antwort;


    private BehoerdlicheNummer getBehoerdlicheNummer(Document doc, String xPath) {
        BehoerdlicheNummer behNummer = null;
        final XPathFacade xf = XPathFacade.getInstance();
        // The root is used only for the presence test; the value reads below use the document,
        // which is equivalent for these absolute paths.
        final Element root = doc.getDocumentElement();

        try {
            // Testing count(...) > 0 first means an absent element yields null rather than an
            // object with unread parts.
            if (xf.evalBool(root, "count(" + xPath + ") > 0")) {
                final String behNr = xf.evaluate(doc, xPath + XPATH_BEHNR);
                final String prz = xf.evaluate(doc, xPath + XPATH_PRZ);
                final String r = xf.evaluate(doc, xPath + XPATH_ROLLE);
                // trim removes surrounding whitespace. A missing or unknown role leaves the role null.
                Rolle rolle = null;
                try {
                    rolle = Rolle.valueOf(r.trim());
                } catch (IllegalArgumentException iae) {
                    _logger.info("Unbekannte Rolle: " + r);
                }
                behNummer = new BehoerdlicheNummer(behNr, prz, rolle);
            }

        } catch (XmlException e) {
            _logger.error("Fehler", e);
        }

        return behNummer;
    }


    /**
     * Returns null when the header element is absent. The access type starts as OSCI and is
     * replaced only when the trimmed attribute names a constant: EMAIL maps, while email is logged
     * and OSCI stays.
     */
    private BMUAdresse getAdresse(Document doc, String xPath) {
        BMUAdresse adr = null;
        final XPathFacade xf = XPathFacade.getInstance();
        final Element root = doc.getDocumentElement();

        try {
            if (xf.evalBool(root, "count(" + xPath + ") > 0")) {

                final String typ = xf.evaluate(doc, xPath + XPATH_ZUGANGSTYP);

                Zugangstyp zt = Zugangstyp.OSCI;
                try {
                    zt = Zugangstyp.valueOf(typ.trim());
                } catch (IllegalArgumentException iae) {
                    _logger.info("Unbekannter Zugangstyp: " + typ);
                }

                // Entweder Text...
                if (xf.evalBool(root, "count(" + xPath + XPATH_TEXT + ") > 0")) {
                    final String text = xf.evaluate(doc, xPath + XPATH_TEXT);
                    adr = new BMUAdresseText(zt, text);
                } else {
                    // ...oder Struktur
                    final BehoerdlicheNummer btr = getBehoerdlicheNummer(doc, xPath + XPATH_STRUKTUR + XPATH_BETRIEB);
                    final BehoerdlicheNummer prov = getBehoerdlicheNummer(doc, xPath + XPATH_STRUKTUR + XPATH_PROV);
                    final String zusatz = xf.evaluate(doc, xPath + XPATH_STRUKTUR + XPATH_ZUSATZ);
                    adr = new BMUAdresseStruktur(zt, btr, prov, zusatz);
                }
            }
        } catch (XmlException e) {
            _logger.error("Fehler", e);
        }

        return adr;
    }


    /**
     * Initialisiert die Daten aus den Kopfdaten.
     * 
     * @param doc Das Dokument
     */
    private void init(BMUDokument doc) {
        // The three lookups are independent: getAdresse catches its own errors, so a missing or
        // failing entry does not stop the others.
        _absender = getAdresse(doc.getDocument(), XPATH_ABSENDER);
        _empfaenger = getAdresse(doc.getDocument(), XPATH_EMPFAENGER);
        _antwort = getAdresse(doc.getDocument(), XPATH_ANTWORT);
    }


    /**
     * @return Absender
     */
    public BMUAdresse getAbsender() {
        return _absender;
    }


    /**
     * Wenn ein Empfänger im Dokument vorhanden war, wird hier der Empfänger zurückgegeben. Ansonsten ist der Empfänger
     * null
     * 
     * @return Empfänger, oder null
     */
    public BMUAdresse getEmpfaenger() {
        return _empfaenger;
    }


    /**
     * @return Informationen für die Adresse des Rückkanals
     */
    public BMUAdresse getAntwort() {
        return _antwort;
    }


    /**
     * Initialisiert ein Objekt zur kapselung der Kopfinformationen.
     * 
     * @param doc BMUDokument
     * @return BMUKopfdaten
     */
    public static BMUKopfdaten getKopfdaten(BMUDokument doc) {
        // Creation and init happen together here because init is private; a plain new
        // BMUKopfdaten() leaves all three entries null.
        final BMUKopfdaten kp = new BMUKopfdaten();
        kp.init(doc);
        return kp;
    }


    /**
     * Header entry given as free text; fillParams adds at most one key, prefix + TEXT.
     */
    public class BMUAdresseText extends BMUAdresse {

        private String _text;


        BMUAdresseText(Zugangstyp typ, String text) {
            super(typ);
            _text = text;
        }


        public String getText() {
            return _text;
        }


        @Override
        public int fillParams(Map<String, Object> params, String prefix) {
            int result = super.fillParams(params, prefix);
            if (_text != null) {
                params.put(prefix + "TEXT", _text);
                result++;
            }

            return result;
        }

    }

    /**
     * Structured header entry. fillParams writes its own number directly under the prefix and the
     * provider number under prefix + PROV_, which gives keys such as EMPF_PROV_BEHNR when the
     * prefix is EMPF_.
     */
    public class BMUAdresseStruktur extends BMUAdresse {

        private BehoerdlicheNummer _behNummer;
        private BehoerdlicheNummer _provider;
        private String _zusatzAngaben;


        BMUAdresseStruktur(Zugangstyp typ, BehoerdlicheNummer btr, BehoerdlicheNummer prov, String zusatz) {
            super(typ);
            _behNummer = btr;
            _provider = prov;
            _zusatzAngaben = zusatz;
        }


        public BehoerdlicheNummer getBehNummer() {
            return _behNummer;
        }


        public BehoerdlicheNummer getProvider() {
            return _provider;
        }


        public String getZusatzangaben() {
            return _zusatzAngaben;
        }


        @Override
        public int fillParams(Map<String, Object> params, String prefix) {
            int result = super.fillParams(params, prefix);
            if (_behNummer != null) {
                result += _behNummer.fillParams(params, prefix);
            }
            if (_provider != null) {
                result += _provider.fillParams(params, prefix + "PROV_");
            }
            if (_zusatzAngaben != null) {
                params.put(prefix + "ZUSATZ", _zusatzAngaben);
                result++;
            }

            return result;
        }

    }


    /**
     * Schreibt die Kopfdaten in die Parameterliste.
     * 
     * @param params Parameterliste
     * @param reverse <b>true</b> wenn der Absender bei einer Abholung verwendet werden soll
     * @return Anzahl der gesetzten Attribute
     */
    public int fillParams(Map<String, Object> params, boolean reverse) {
        // The result counts put calls, so a key already in the map is overwritten and still
        // counted.
        int result = 0;

        // Without a sender nothing is written and 0 is returned, even when recipient or reply
        // entries exist.
        if (_absender == null) {
            _logger.error("Keine Absenderinformationen gefunden");
        } else {
            final String holPrefix = "EMPF_";

            // With reverse, the sender is written under EMPF_ and the recipient and reply entries
            // are skipped; without it, the sender goes under ABS_, the recipient under EMPF_ and
            // the reply entry under ANTW_.
            result += _absender.fillParams(params, reverse ? holPrefix : "ABS_");
            if (reverse == false) {
                if (_empfaenger != null) {
                    result += _empfaenger.fillParams(params, reverse ? "ABS_" : "EMPF_");
                }
                if (_antwort != null) {
                    result += _antwort.fillParams(params, "ANTW_");
                }
            }
        }

        return result;
    }

}

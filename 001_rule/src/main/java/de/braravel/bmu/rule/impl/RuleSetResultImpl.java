package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.BMUVersion;
import de.braravel.bmu.rule.MeldungTyp;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.RuleSet;
import de.braravel.bmu.rule.RuleSetResult;
import de.braravel.bmu.rule.def.MeldungTypImpl;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.schema.BMUKopfdaten;
import de.braravel.bmu.rule.schema.Namespace;
import de.braravel.bmu.rule.schema.SchemaValidator;
import de.braravel.bmu.rule.util.DIN_SPEC_91379;
import de.braravel.bmu.rule.util.XmlUtils;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

/**
 * Die Klasse implementiert die Schnittstelle RuleSetResult.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name="rulesetresult",
    propOrder={
        "_bmuDokument",
        "_ruleResultList",
        "_bezugResult",
        "_meldungTypList",
        "_zKSMeldungTypList",
        "_fehlerStufe",
        "_status"
    }
)
@XmlRootElement(name="Pruefergebnis")
public final class RuleSetResultImpl implements RuleSetResult, Serializable {

    /** Serial Version UID. */
    private static final long serialVersionUID = 1L;

    /** Ein Logger f&uuml;r diese Klasse. */
    private static final Log    LOGGER = LogFactory.getLog(RuleSetResultImpl.class);

    /** UUID f&uuml;r einen Fehler. */
    public static final String  UUID_FEHLER = "ABCDEF12-1234-1234-1234-123456789232";

    /** Das Regelwerk, das diesem Ergebnis zugeordnet ist. */
    private transient RuleSet _ruleSet;

    /** Das BMU-Dokument. */
    @XmlElement(name="BMUDokument")
    private BMUDokument _bmuDokument;

    /** Liste von RegelErgebnissen. */
    @XmlElement(name="Ergebnisse")
    private List<RuleResult> _ruleResultList;

    /** Das Resultat, welches durch die Pr&uuml;fung des Bezugs
     * erzeugt wurde. */
    @XmlElement(name="Bezug", type=RuleResultImpl.class)
    private RuleResult _bezugResult;

    /** Eine Liste von Meldungen. */
    @XmlElement(name="Meldungen")
    private List<MeldungTyp> _meldungTypList = new ArrayList<MeldungTyp>();

    /** Eine Liste von ZKS-Meldungen. */
    @XmlElement(name="ZKS-Meldungen")
    private List<MeldungTyp> _zKSMeldungTypList = new ArrayList<MeldungTyp>();

    /** Die h&ouml;chste gemeldete Fehlerstufe. */
    @XmlElement(name="Fehlerstufe")
    private MeldungTyp.FehlerStufe _fehlerStufe;

    /** Der Status (Abgemeldet, Angemeldet, keine) ist nur f&uuml;r
     * "normale" Dokumente gesetzt. */
    @XmlElement(name="Status")
    private Status _status;

    /**
     * Instantiiert ein neues, leeres Objekt.
     */
    public RuleSetResultImpl( ) {
        _ruleResultList = new ArrayList<RuleResult>();
    }

    /**
     * Instantiiert ein neues Objekt mit einer Fehlerstufe.
     *
     * @param stufe - Fehlerstufe
     */
    public RuleSetResultImpl(final MeldungTyp.FehlerStufe stufe) {
        // This constructor and the no-argument one start an empty result list, so a result made
        // here can be passed to toQuittung without any rule results; the message lists are always
        // created at field declaration.
        _fehlerStufe = stufe;

        // toQuittung and toString iterate this list.
        _ruleResultList = new ArrayList<RuleResult>();
    }

    /**
     * Instantiiert ein neues Objekt mit einer Liste von Regelergebnissen.
     *
     * @param bmuDok - das BMU-Dokument
     * @param ruleSet - das Regelwerk
     * @param list - die Ergebnisliste
     * @param bezugResult - das Bezug-Resultat durch fehlgeschlagene
     *                      ID-Pr&uuml;fungen erzeugt wurde
     * @param fehlerStufe - die H&ouml;chste Fehlerstufe
     * @param status - Der Status (abgemeldet, angemeldet, keine)
     */
    public RuleSetResultImpl(final BMUDokument bmuDok, final RuleSet ruleSet, final List<RuleResult> list,
            final RuleResult bezugResult, final MeldungTyp.FehlerStufe fehlerStufe, final Status status) {
        // All six values are stored as given, with no copy and no null check; a null list, Bezug
        // result or level surfaces later in toQuittung, addMeldung or toString.
        _bmuDokument = bmuDok;

        // The rule set is transient, so after Java deserialization it is null and addMeldung fails
        // when it has to build a Bezug error.
        _ruleSet = ruleSet;

        _ruleResultList = list;

        _bezugResult = bezugResult;

        _fehlerStufe = fehlerStufe;

        _status = status;
    }

    /**
     * Liefert eine Liste von Ergebnissen zur&uuml;ck.
     *
     * @return die Liste von Ergebnissen
     */
    @Override
    public List<RuleResult> getList() {
        return _ruleResultList;
    }



    /**
     * Liefert das gepr&uuml;fte Dokument.
     *
     * @return das BMU-Dokument
     */
    @Override
    public BMUDokument getBMUDokument() {
        return _bmuDokument;
    }

    /**
     * Liefert das Regelwerk als Regelmenge.
     *
     * @return das Regelwerk
     */
    @Override
    public RuleSet getRuleSet() {
        return _ruleSet;
    }

    /**
     * F&uuml;gt ein Ergebnis der Liste hinzu.
     *
     * @param klasse - Klasse in der die Meldung Auftreten soll
     * @param stufe -  Fehlerstufe der Meldung
     * @param beschreibung - Beschreibung der Meldung
     * @param   code - Fehlercode
     * @param   abhilfe - Abhilfehinweis
     */
    @Override
    public void addMeldung(final String klasse,
            final String stufe,
            final String beschreibung,
            final String code,
            final String abhilfe) {

        // valueOf throws IllegalArgumentException for names that match no enum constant and
        // NullPointerException for null, so klasse and stufe must be exact constant names.
        MeldungTyp meldung = new MeldungTypImpl(
                MeldungTyp.FehlerKlasse.valueOf(klasse), MeldungTyp.FehlerStufe.valueOf(stufe),
                beschreibung, code, abhilfe);
        // The message is stored before the level check, so it appears in the receipt even when its
        // level is no more severe than the current one.
        _meldungTypList.add(meldung);

        // A lower ordinal counts as more severe here, so the stored level only moves toward the
        // more severe constants and is never lowered by a later, milder message.
        if (meldung.getStufe().ordinal() < _fehlerStufe.ordinal()) {
            // Only when the result was still at INFO is the Bezug swapped for the rule set's Bezug
            // error with index 1, keeping the old Bezug message text; this needs both _ruleSet and
            // _bezugResult to be non-null.
            if (MeldungTyp.FehlerStufe.INFO.equals(_fehlerStufe)) {
                // es gab vorher keine Fehler oder Warnungen, wir muessen die Prüfung
                // durch eine Bezugsmeldung 'nachbessern'
                _bezugResult = new RuleResultImpl(_ruleSet.getRuleDefBezugError(),
                        1,
                        _bezugResult.getMessage());

            }
            // The level is raised after the Bezug swap so that the INFO check above still sees the
            // old level.
            _fehlerStufe = meldung.getStufe();
        }
    }

    /**
     * F&uuml;gt ein Ergebnis der Liste hinzu.
     *
     * @param klasse - Klasse in der die Meldung Auftreten soll
     * @param stufe -  Fehlerstufe der Meldung
     * @param beschreibung - Beschreibung der Meldung
     * @param code - Fehlercode
     * @param abhilfe - Abhilfehinweis
     */
    @Override
    public void addZKSMeldung(final String klasse,
            final String stufe,
            final String beschreibung,
            final String code,
            final String abhilfe) {

        // Unlike addMeldung, ZKS messages never change the highest level or the Bezug and are not
        // written into the receipt by toQuittung.
        MeldungTyp meldung = new MeldungTypImpl(
                MeldungTyp.FehlerKlasse.valueOf(klasse), MeldungTyp.FehlerStufe.valueOf(stufe),
                beschreibung, code, abhilfe);
        _zKSMeldungTypList.add(meldung);
    }

    /**
     * Liefert das erste vom Regelwerk ermittelte Ergebnis, welches
     * jedes andere Ergebnis &uuml;berfl&uuml;ssig macht.
     *
     * @return das Ergebnis oder {@code null}
     */
    @Override
    public RuleResult getBezugResult() {
        return _bezugResult;
    }

    /**
     * Liefert die h&ouml;chste Fehlerstufe, die in den anderen Results
     * aufgetreten ist. Wenn nur Regel-Erf&uuml;llungen vorliegen wird
     * {@link MeldungTyp.FehlerStufe#INFO} geliefert.
     *
     * @return die h&ouml;chste Fehlerstufe
     */
    @Override
    public MeldungTyp.FehlerStufe getHoechsteFehlerstufe() {
        return _fehlerStufe;
    }

    /**
     * Liefert den Status des Dokuments.
     *
     * @return Den Status des Dokuments (Abgemeldet, Angemeldet, keine)
     */
    @Override
    public Status getStatus() {
        return _status;
    }

    /**
     * Gibt das Pr&uuml;fergebnis im Format der BMU-Quittung aus.
     *
     * @return Das Quittungsdokument
     * @throws BMUException - wenn es Fehler bei der Schemavalidierung gibt
     */
    @Override
    public Document toQuittung() throws BMUException {

        Document docQuittung = null;
        // neues Dokument erstellen
        docQuittung = XmlUtils.newDocument(true);
        // The root is a namespaced element; where it lands depends on whether header data with a
        // recipient is found below.
        Element quittung = docQuittung.createElementNS(Namespace.Nachricht.getUri(),
                Namespace.Nachricht.getPrefix() + ":Quittung");

        /*
          -------------------- Spezifikationsversion --------------------
        */
        quittung.setAttributeNS(Namespace.TypenBibliothek.getUri(),
                Namespace.TypenBibliothek.getPrefix() + ":Spezifikationsversion", BMUVersion.V104.getVersion());

        /*
         ----------------------- BezugMsgUUID --------------------------
        */
        String bezugMsgUUID = null;

        // Without a document, or with an empty message UUID, the fixed UUID_FEHLER is written
        // instead, so the attribute is never empty.
        if (_bmuDokument != null) {
            bezugMsgUUID = _bmuDokument.getMessageType().getMsgUUID();
        }
        if (bezugMsgUUID == null || bezugMsgUUID.length() == 0) {
            // BezugMsgUUID darf nicht leer sein, daher wird ein Platzhalter eingesetzt
            bezugMsgUUID = UUID_FEHLER;
        }
        quittung.setAttributeNS(Namespace.Nachricht.getUri(),
                Namespace.Nachricht.getPrefix() + ":BezugMsgUUID",
                bezugMsgUUID);

        /*
         -------------------------- Bezug ------------------------------
        */
        MeldungTypImpl bezugMeldung = (MeldungTypImpl) _bezugResult.getRuleDef().getMeldung();
        // The Bezug element is appended first, before the rule messages, so document order is
        // Bezug, rule messages, additional messages; _bezugResult must be set or this throws.
        Element bezug = bezugMeldung.toXml(docQuittung, _bezugResult.getMessage(), _bezugResult.getIndex());
        quittung.appendChild(bezug);

        /*
           ------------------------- Meldungen --------------------------
        */
        for (RuleResult ruleResult : _ruleResultList) {

            // The cast requires every rule definition's message to be a MeldungTypImpl; other
            // implementations raise ClassCastException.
            MeldungTypImpl meldungTyp = (MeldungTypImpl) ruleResult.getRuleDef().getMeldung();

            String msg = ruleResult.getMessage();
            // Replace mit X, wenn SchemaValidationDT
            if ("SchemaValidationDT".equals(ruleResult.getRuleDef().getName())) {
                LOGGER.debug("Unzulaessige Zeichen im Meldungstext werden durch 'X' ersetzt.");
                // Only results of the rule named SchemaValidationDT get characters outside DIN
                // SPEC 91379 replaced by 'X', since their text can quote the invalid input.
                msg = DIN_SPEC_91379.replace(msg, 'X');
            }

            Element meldung = meldungTyp.toXml(docQuittung, msg, ruleResult.getIndex());
            quittung.appendChild(meldung);
        }

        /*
         --------------- Zusätzliche Meldungen ----------------------
         */
        int index = 1;
        for (MeldungTyp meldungTyp : _meldungTypList) {
            // Additional messages have no text of their own and are numbered from 1 in list order,
            // independently of the rule results' indexes.
            Element meldung = ((MeldungTypImpl) meldungTyp).toXml(docQuittung, null, index++);
            quittung.appendChild(meldung);
        }


        BMUKopfdaten bmuKopfdaten = null;
        // Header data is read only for documents of the message type; for other documents the
        // receipt stays a bare payload document.
        if ((_bmuDokument != null) && _bmuDokument.getMessageType().isMessage()) {
            /*
          -------------------- Nachricht -------------------------------
             */
            bmuKopfdaten = BMUKopfdaten.getKopfdaten(_bmuDokument.getDocument());
        }

        /*
         ------------------ Kopfdaten für die Nachricht -------------------
         */
        if (bmuKopfdaten != null && bmuKopfdaten.getEmpfaenger() != null) {

            Element nachricht = docQuittung.createElementNS(Namespace.Nachricht.getUri(),
                    Namespace.Nachricht.getPrefix() + ":Nachricht");
            nachricht.setAttributeNS(Namespace.TypenBibliothek.getUri(),
                    Namespace.TypenBibliothek.getPrefix() + ":Spezifikationsversion", BMUVersion.V104.getVersion());
            // Each call creates a fresh random MsgUUID, so two receipts for the same result never
            // share it.
            nachricht.setAttributeNS(Namespace.Nachricht.getUri(),
                    Namespace.Nachricht.getPrefix() + ":MsgUUID", UUID.randomUUID().toString());
            nachricht.setAttributeNS(Namespace.TypenBibliothek.getUri(),
                    Namespace.TypenBibliothek.getPrefix() + ":Nachrichtenstatus", "ORI");

            Element kopfdaten = bmuKopfdaten.toXml(docQuittung);
            nachricht.appendChild(kopfdaten);

            /*
             -------------------------- Nutzdaten -------------------------
            */
            Element nutzdaten = docQuittung.createElementNS(Namespace.Nachricht.getUri(),
                    Namespace.Nachricht.getPrefix() + ":Nutzdaten");
            nachricht.appendChild(nutzdaten);
            // The receipt is nested as Nachricht/Nutzdaten/Quittung, after the header data, so the
            // envelope is only built when a recipient exists.
            nutzdaten.appendChild(quittung);
            docQuittung.appendChild(nachricht);
        } else {
            // A message without a recipient still has header data, which is what separates the
            // warning from the info case.
            if (bmuKopfdaten != null)  {
                // der Empfaenger fehlt
                LOGGER.warn("Der Empfaenger"
                        + " in den Kopfdaten der Nachricht fehlt, "
                        + "Quittung wird als Nutzdatendokument erzeugt.");
            } else {
                LOGGER.info("Das BMU-Dokument ist "
                        + "nicht vom Typ 'Nachricht', "
                        + "Quittung wird als Nutzdatendokument erzeugt.");
            }
            docQuittung.appendChild(quittung);
        }

        // Validiere das Rueckgabedokument
        SchemaValidator.ValidationErrorHandler handler =  SchemaValidator.getInstance().validate(
                docQuittung.getDocumentElement());

        // A null handler means validation itself did not run, which is reported as a separate
        // error from an invalid receipt.
        if (handler != null) {
            List<SAXParseException> errorList = handler.getErrorList();
            if (errorList.isEmpty()) {
                return docQuittung;
            }
            LOGGER.error("Die erzeugte BMU-Quittung ist nicht schemavalide.", errorList.get(0));
            // Only the first schema error is logged and attached to the exception; further errors
            // stay in the handler's list.
            throw new BMUException("Die erzeugte BMU-Quittung ist nicht schemavalide.", errorList.get(0));
        }
        LOGGER.error("Fehler bei der Schemavalidierung der BMU-Quittung.");
        throw new BMUException("Fehler bei der Schemavalidierung der BMU-Quittung.");
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Throws NullPointerException when no level is set, for example after the no-argument
        // constructor.
        sb.append("\nHöchste Fehlerstufe: " + _fehlerStufe.toString());
        sb.append("\nBezug: ");
        sb.append(_bezugResult);
        if (_ruleResultList != null && _ruleResultList.size() > 0) {
            sb.append("\nRuleResults (");
            sb.append(_ruleResultList.size());
            sb.append("):");
            for (RuleResult ruleResult : _ruleResultList) {
                sb.append("\n- [");
                sb.append(ruleResult);
                sb.append("] ");
            }
        }
        if (_meldungTypList != null && _meldungTypList.size() > 0) {
            sb.append("\nZusätzliche Meldungen: ");
            for (MeldungTyp meldung : _meldungTypList) {
                sb.append("[");
                sb.append(meldung);
                sb.append("] ");
            }
        }

        return sb.toString();
    }

    /**
     * Eine Liste von Meldungen.
     *
     * @return a list of Meldung objects
     */
    @Override
    public List<MeldungTyp> getMeldungList() {
        return _meldungTypList;
    }

    /**
     * Setter
     * @param fehlerStufe Fehlerstufe
     */
    @Override
    public void setFehlerstufe(final MeldungTyp.FehlerStufe fehlerStufe) {
        _fehlerStufe = fehlerStufe;
    }

    @Override
    public List<MeldungTyp> getZKSMeldungList() {
        return _zKSMeldungTypList;
    }

}

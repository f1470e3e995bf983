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
import de.braravel.bmu.rule.util.XmlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rulesetresult", propOrder = {"_bmuDokument",
"_ruleResultList",
"_bezugResult",
"_meldungTypList",
"_zKSMeldungTypList",
"_fehlerStufe",
"_status"})
@XmlRootElement(name = "Pruefergebnis")
public final class RuleSetResultImpl implements RuleSetResult, Serializable {

    /** Serial.*/
    private static final long serialVersionUID = 1L;

    /** Log.*/
    private static final Log LOGGER = LogFactory.getLog(RuleSetResultImpl.class);

    /** UUID wenn msgUUID leer.*/
    public static final String UUID_FEHLER = "ABCDEF12-1234-1234-1234-123456789232";

    /** RuleSet.*/
    private transient RuleSet _ruleSet;

    /**
     * Das gepruefte BMU-Dokument.
     */
    @XmlElement(name = "BMUDokument")
    private BMUDokument _bmuDokument;

    /** Liste mit den Pruefergebnissen.*/
    @XmlElement(name = "Ergebnisse")
    private List<RuleResult> _ruleResultList;

    /** Ergebnis mit Bezugsmeldung.*/
    @XmlElement(name = "Bezug", type = RuleResultImpl.class)
    private RuleResult _bezugResult;

    /** Zusaetzliche Meldungen.*/
    @XmlElement(name = "Meldungen")
    private List<MeldungTyp> _meldungTypList = new ArrayList<MeldungTyp>();

    /** ZKS-Meldungen.*/
    @XmlElement(name = "ZKS-Meldungen")
    private List<MeldungTyp> _zKSMeldungTypList = new ArrayList<MeldungTyp>();

    /** Fehlerstufe.*/
    @XmlElement(name = "Fehlerstufe")
    private MeldungTyp.FehlerStufe _fehlerStufe;

    /** Status.*/
    @XmlElement(name = "Status")
    private Status _status;

    /** Leerer Konstruktor fuer JAXB.*/
    public RuleSetResultImpl() { }

    /** Konstruktor.*/
    public RuleSetResultImpl(final MeldungTyp.FehlerStufe stufe) {
        // This constructor leaves _bmuDokument, _bezugResult and _status null. toQuittung still
        // reads _bezugResult without a null check and fails until a Bezug result is set.
        _fehlerStufe = stufe;
        // Only the list of results starts empty here; the message lists already start empty at
        // their field initializers.
        _ruleResultList = new ArrayList<RuleResult>();
    }

    /** Konstruktor.*/
    public RuleSetResultImpl(final BMUDokument bmuDok,
                             final RuleSet ruleSet,
                             final List<RuleResult> list,
                             final RuleResult bezugResult,
                             final MeldungTyp.FehlerStufe fehlerStufe,
                             final Status status) {
        // The list is stored as passed, not copied, so later changes by the caller show up in this
        // result. A null list makes toQuittung fail when it loops over it.
        _bmuDokument = bmuDok;
        _ruleSet = ruleSet;
        _ruleResultList = list;
        _bezugResult = bezugResult;
        _fehlerStufe = fehlerStufe;
        _status = status;
    }

    /**
     * @see de.braravel.bmu.rule.RuleSetResult#getList()
     */
    @Override
    public List<RuleResult> getList() {
        return _ruleResultList;
    }

    /** @see de.braravel.bmu.rule.RuleSetResult#getBMUDokument()*/
    @Override
    public BMUDokument getBMUDokument() {
        return _bmuDokument;
    }

    /**
     * @see de.braravel.bmu.rule.RuleSetResult#getRuleSet()
     */
    @Override
    public RuleSet getRuleSet() {
        return _ruleSet;
    }

    /**
     * @see de.braravel.bmu.rule.RuleSetResult#addMeldung(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void addMeldung(final String klasse,
                           final String stufe,
                           final String beschreibung,
                           final String code,
                           final String abhilfe) {
        // valueOf throws IllegalArgumentException when klasse or stufe is not an exact constant
        // name. In that case nothing is added and the level stays unchanged.
        MeldungTyp meldung = new MeldungTypImpl(MeldungTyp.FehlerKlasse.valueOf(klasse), MeldungTyp.FehlerStufe.valueOf(stufe), beschreibung, code, abhilfe);
        _meldungTypList.add(meldung);
        // A smaller ordinal means a more severe level, so only a more severe message raises
        // _fehlerStufe. An equal or milder one leaves it as it is. _fehlerStufe must be non-null
        // here.
        if (meldung.getStufe().ordinal() < _fehlerStufe.ordinal()) {
            // The Bezug result is replaced only on the first step up from INFO, so it happens
            // once. _ruleSet and _bezugResult must both be non-null, which the JAXB constructor
            // does not ensure.
            if (MeldungTyp.FehlerStufe.INFO.equals(_fehlerStufe)) {
                // Wenn bisher keine Fehler registriert waren, die Info Meldung durch die Root Meldung ersetzen.
                _bezugResult = new RuleResultImpl(_ruleSet.getRuleDefBezugError(), 1, _bezugResult.getMessage());
            }
            // This is set after the INFO check; swapping the two steps would skip the replacement.
            _fehlerStufe = meldung.getStufe();
        }
    }

    /**
     * @see de.braravel.bmu.rule.RuleSetResult#addZKSMeldung(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void addZKSMeldung(final String klasse,
                           final String stufe,
                           final String beschreibung,
                           final String code,
                           final String abhilfe) {
        // ZKS messages are stored separately and never change _fehlerStufe or the Bezug result.
        // They are also not written into the Quittung.
        MeldungTyp meldung = new MeldungTypImpl(MeldungTyp.FehlerKlasse.valueOf(klasse), MeldungTyp.FehlerStufe.valueOf(stufe), beschreibung, code, abhilfe);
        _zKSMeldungTypList.add(meldung);
    }

    /**
    *
    * @see de.braravel.bmu.rule.RuleSetResult#getBezugResult()
    */
    @Override
    public RuleResult getBezugResult() {
        return _bezugResult;
    }

    /** @see de.braravel.bmu.rule.RuleSetResult#getHoechsteFehlerstufe() */
    @Override
    public MeldungTyp.FehlerStufe getHoechsteFehlerstufe() {
        return _fehlerStufe;
    }

    /** @see de.braravel.bmu.rule.RuleSetResult#getStatus() */
    @Override
    public Status getStatus() {
        return _status;
    }

    /**
     * Erzeugt eine gegen das XML-Schema validierte Quittung.
     *
     * @return Quittungsdokument
     * @throws BMUException
     *             BMUException
     */
    @Override
    public Document toQuittung() throws BMUException {
        // The order of elements under Quittung is fixed: the Bezug message first, then the rule
        // results, then the extra messages. The schema check at the end runs against this order.
        Document docQuittung = null;

        docQuittung = XmlUtils.newDocument(true);
        Element quittung = docQuittung.createElementNS(Namespace.Nachricht.getUri(),
                                                   Namespace.Nachricht.getPrefix() + ":Quittung");
        // Die Spezifikationsversion ist immer BMUVersion.V104,
        // unabhaengig von der Version der zu pruefenden Nachricht.
        quittung.setAttributeNS(Namespace.TypenBibliothek.getUri(),
                                Namespace.TypenBibliothek.getPrefix() + ":Spezifikationsversion",
                                BMUVersion.V104.getVersion());

        // A missing document or an empty msgUUID falls back to UUID_FEHLER, so the BezugMsgUUID
        // attribute is always set.
        String bezugMsgUUID = null;
        if (_bmuDokument != null) {
            bezugMsgUUID = _bmuDokument.getMessageType().getMsgUUID();
        }
        if (bezugMsgUUID == null || bezugMsgUUID.length() == 0) {
            bezugMsgUUID = UUID_FEHLER;
        }
        quittung.setAttributeNS(Namespace.Nachricht.getUri(),
                                Namespace.Nachricht.getPrefix() + ":BezugMsgUUID",
                                bezugMsgUUID);

        // The cast assumes every rule definition's message is a MeldungTypImpl; any other type
        // throws ClassCastException.
        MeldungTypImpl bezugMeldung = ((MeldungTypImpl) _bezugResult.getRuleDef().getMeldung());
        Element bezug = bezugMeldung.toXml(docQuittung, _bezugResult.getMessage(), _bezugResult.getIndex());
        quittung.appendChild(bezug);

        for (RuleResult ruleResult : _ruleResultList) {
            MeldungTypImpl meldungTyp = (MeldungTypImpl) ruleResult.getRuleDef().getMeldung();
            Element meldung = meldungTyp.toXml(docQuittung, ruleResult.getMessage(), ruleResult.getIndex());
            quittung.appendChild(meldung);
        }

        // The extra messages are numbered 1, 2, 3 in list order, independent of the indices the
        // rule results carry, and are written without message text.
        int index = 1;
        for (MeldungTyp meldungTyp : _meldungTypList) {
            Element meldung = ((MeldungTypImpl) meldungTyp).toXml(docQuittung, null, index++);
            quittung.appendChild(meldung);
        }

        BMUKopfdaten bmuKopfdaten = null;
        // The Quittung is wrapped in a Nachricht envelope only when the source is a message that
        // has a recipient. Otherwise the bare Quittung becomes the root element.
        if (_bmuDokument != null &&_bmuDokument.getMessageType().isMessage()) {
            bmuKopfdaten = BMUKopfdaten.getKopfdaten(_bmuDokument.getDocument());
            if (bmuKopfdaten.getEmpfaenger() != null) {
                Element nachricht = docQuittung.createElementNS(Namespace.Nachricht.getUri(),
                                                                Namespace.Nachricht.getPrefix() + ":Nachricht");
                nachricht.setAttributeNS(Namespace.TypenBibliothek.getUri(),
                                         Namespace.TypenBibliothek.getPrefix() + ":Spezifikationsversion",
                                         BMUVersion.V104.getVersion());
                // Each call creates a new random MsgUUID, so two Quittungen built from the same
                // result differ in this attribute.
                nachricht.setAttributeNS(Namespace.Nachricht.getUri(),
                                        Namespace.Nachricht.getPrefix() + ":MsgUUID",
                                        UUID.randomUUID().toString());
                nachricht.setAttributeNS(Namespace.TypenBibliothek.getUri(),
                                         Namespace.TypenBibliothek.getPrefix() + ":Nachrichtenstatus",
                                         "ORI");
                // bmuKopfdaten.toXml returns null when the sender is missing. appendChild(null)
                // would then fail, because the check above only tests for a recipient.
                Element kopfdaten = bmuKopfdaten.toXml(docQuittung);
                nachricht.appendChild(kopfdaten);
                Element nutzdaten = docQuittung.createElementNS(Namespace.Nachricht.getUri(),
                                                               Namespace.Nachricht.getPrefix() + ":Nutzdaten");
                nachricht.appendChild(nutzdaten);
                // Quittung is nested under Nutzdaten, and only the envelope is appended to the
                // document as its root.
                nutzdaten.appendChild(quittung);
                docQuittung.appendChild(nachricht);
            } else {
                LOGGER.warn("Der Empfaenger in den Kopfdaten der Nachricht fehlt, Quittung wird als Nutzdatendokument erzeugt.");
                docQuittung.appendChild(quittung);
            }
        } else {
            LOGGER.info("Das BMU-Dokument ist nicht vom Typ 'Nachricht', Quittung wird als Nutzdatendokument erzeugt.");
            docQuittung.appendChild(quittung);
        }
        // Validation starts from the document root, so with an envelope the whole Nachricht is
        // checked. A null handler is treated as a failed validation, and only the first schema
        // error is passed on in the exception.
        SchemaValidator.ValidationErrorHandler handler = SchemaValidator.getInstance().validate(docQuittung.getDocumentElement());
        if (handler != null) {
            List<SAXParseException> errorList = handler.getErrorList();
            if (!errorList.isEmpty()) {
                LOGGER.error("Die erzeugte BMU-Quittung ist nicht schemavalide.", errorList.get(0));
                throw new BMUException("Die erzeugte BMU-Quittung ist nicht schemavalide.", errorList.get(0));
            }
        } else {
            LOGGER.error("Fehler bei der Schemavalidierung der BMU-Quittung.");
            throw new BMUException("Fehler bei der Schemavalidierung der BMU-Quittung.");
        }
        return docQuittung;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Throws NullPointerException if _fehlerStufe was never set, as with the empty JAXB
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

    /** @see de.braravel.bmu.rule.RuleSetResult#getMeldungList()*/
    @Override
    public List<MeldungTyp> getMeldungList() {
        return _meldungTypList;
    }

    /** @see de.braravel.bmu.rule.RuleSetResult#setFehlerstufe(de.braravel.bmu.rule.MeldungTyp.FehlerStufe)*/
    @Override
    public void setFehlerstufe(MeldungTyp.FehlerStufe stufe) {
        // This overwrites the level without any severity comparison and does not touch the Bezug
        // result, unlike addMeldung.
        _fehlerStufe = stufe;
    }

    /**
     * @see de.braravel.bmu.rule.RuleSetResult#getZKSMeldungList()
     */
    @Override
    public List<MeldungTyp> getZKSMeldungList() {
        return _zKSMeldungTypList;
    }
}

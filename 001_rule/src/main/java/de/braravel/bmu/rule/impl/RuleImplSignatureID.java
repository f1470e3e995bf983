/*
 * Checks that the Id of each layer signature carries the role prefix belonging to it, with the
 * checks chosen by message type. checkSignatureIdATBRolle compares each selected signature's Id
 * with the role named in the ATBRolle attribute of its parent layer. checkSignatureId reports
 * every Id attribute its XPath selects, because those XPaths already select only Ids with a wrong
 * prefix. execute runs the expression arrays for the document's type in order and appends their
 * results. It passes each call the next free result number, so numbering runs on without gaps
 * across all checks.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.BMUMessageType;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.schema.BMUKopfdaten;
import de.braravel.bmu.rule.schema.Namespace;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Production-Regel: Signatur-IDs unzulässig (fehlerhafter Aufbau)
 *
 */
public final class RuleImplSignatureID extends RuleImpl {

    private static final long serialVersionUID = 1L;

    /**
     * These layers have a role that varies per document, so the expected prefix is read from the
     * layer's ATBRolle instead of being fixed in the path.
     */
    private static final String[] XPATH_BGS_SIG = {
            "/descendant::bgs:BGSVorlageLayer/ds:Signature",
            "/descendant::bgs:BGSErgaenzungsLayer/ds:Signature"
    };

    /**
     * Each expression matches only Ids whose prefix is wrong for the layer. For example, an
     * ERZ-layer signature with Id "BEF1" is selected, while one with Id "ERZ1" is not.
     */
    private static final String[] XPATH_BGS_SIG_ID = {
            "/descendant::bgs:BGSERZLayer/ds:Signature/@Id[not(starts-with(.,'ERZ'))]",
            "/descendant::bgs:BGSBEFLayer/ds:Signature/@Id[not(starts-with(.,'BEF'))]",
            "/descendant::bgs:BGSZWLLayer/ds:Signature/@Id[not(starts-with(.,'ZWL'))]",
            "/descendant::bgs:BGSENTLayer/ds:Signature/@Id[not(starts-with(.,'ENT'))]",
            "/descendant::bgs:BGSBEHLayer/ds:Signature/@Id[not(starts-with(.,'BEH'))]"
    };

    private static final String[] XPATH_ENSN_SIG = {
            "/descendant::en:ENSNVorlageLayer/ds:Signature",
            "/descendant::en:ENSNErgaenzungsLayer/ds:Signature"
    };

    private static final String[] XPATH_ENSN_SIG_ID = {
            "/descendant::en:ENSNENTLayer/ds:Signature/@Id[not(starts-with(.,'ENT'))]",
            "/descendant::en:ENSNBEHLayer/ds:Signature/@Id[not(starts-with(.,'BEH'))]"
    };

    /**
     * For an EN the creator layer's Id may begin with either ERZ or BVE; any other Id is selected
     * and reported.
     */
    private static final String XPATH_EN_SIG_ID = "/descendant::en:ENSNERZLayer/ds:Signature/@Id[not(starts-with(.,'ERZ')) and not(starts-with(.,'BVE'))]";

    /**
     * For an SN the same creator layer must instead carry a BEF prefix.
     */
    private static final String XPATH_SN_SIG_ID = "/descendant::en:ENSNERZLayer/ds:Signature/@Id[not(starts-with(.,'BEF'))]";

    /**
     * Only the role-attribute check applies to UNS documents; no fixed-prefix expressions exist
     * for them.
     */
    private static final String[] XPATH_UNS_SIG = {
            "/descendant::bgs:UNSVorlageLayer/ds:Signature",
            "/descendant::bgs:UNSBasisLayer/ds:Signature",
            "/descendant::bgs:UNSErgaenzungsLayer/ds:Signature"
    };

    private static final String[] XPATH_FR_SIG_ID = {
            "/descendant::en:FRENTLayer/ds:Signature/@Id[not(starts-with(.,'ENT'))]",
            "/descendant::en:FRBEHLayer/ds:Signature/@Id[not(starts-with(.,'BEH'))]"
    };

    private static final Log LOGGER = LogFactory.getLog(RuleImplSignatureID.class);

    /**
     * Konstruktor
     * @param ruleDef Regel
     */
    public RuleImplSignatureID(final RuleDef ruleDef) {
        super(ruleDef);
    }

    /**
     * Returns results numbered from index upward. The caller passes the next free number, so the
     * results of several calls form one continuous sequence.
     */
    private List<RuleResult> checkSignatureIdATBRolle(final Document doc, final String xPath, final int index) throws BMUException {
        final List<RuleResult> ruleResultList = new ArrayList<>();
        int foundIndex = index;

        NodeList sigNodeList;
        try {
            sigNodeList = XPathFassade.getInstance().evaluateNodeList(doc, xPath);
        } catch (XPathExpressionException e) {
            throw new BMUException("Fehler beim Prüfen", e);
        }
        for (int i = 0; i < sigNodeList.getLength(); i++) {
            final Element sigNode = (Element) sigNodeList.item(i);
            // The signature's parent is taken as the layer holding ATBRolle. This matches the
            // XPaths, which select ds:Signature directly below a layer element.
            final Element layerNode = (Element) sigNode.getParentNode();
            final String sigID = sigNode.getAttribute("Id");
            // The attribute is looked up in the TypenBibliothek namespace, so an ATBRolle
            // attribute in no namespace is not found and reads as empty.
            final String atbRolle = layerNode.getAttributeNS(Namespace.TypenBibliothek.getUri(), "ATBRolle");
            BMUKopfdaten.Rolle rolle = null;
            try {
                rolle = BMUKopfdaten.Rolle.valueOf(atbRolle);
            } catch (IllegalArgumentException e) {
                // a missing (empty) or unknown ATBRolle fits no Id and is reported below
            }

            // Example: for a role whose getIDRolle() returns "BEF" and a signature Id "ERZ1", the
            // prefix test fails and the Id is reported as the result text.
            if (rolle == null || !sigID.startsWith(rolle.getIDRolle())) {
                ruleResultList.add(new RuleResultImpl(getRuleDef(), foundIndex++, sigID));
            }
        }

        return ruleResultList;
    }

    /**
     * Selects attribute nodes, and each hit is already a violation, so no further test is made
     * here.
     */
    private List<RuleResult> checkSignatureId(final Document doc, final String xPath, final int index) throws BMUException {
        final List<RuleResult> ruleResultList = new ArrayList<>();

        NodeList sigIdNodeList;
        try {
            sigIdNodeList = XPathFassade.getInstance().evaluateNodeList(doc, xPath);
        } catch (XPathExpressionException e) {
            throw new BMUException("Fehler beim Prüfen", e);
        }

        for (int i = 0; i < sigIdNodeList.getLength(); i++) {
            final Node sigIdNode = sigIdNodeList.item(i);

            // Numbers are index + i, so with index 4 three hits become results 4, 5 and 6. The
            // text content of an attribute node is its value, which is the offending Id.
            ruleResultList.add(new RuleResultImpl(getRuleDef(), index + i, sigIdNode.getTextContent()));
        }

        return ruleResultList;
    }

    @Override
    public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException {
        final List<RuleResult> ruleResultList = new ArrayList<>();

        final Document doc = bmuDok.getDocument();
        final BMUMessageType msgType = bmuDok.getMessageType();

        // Example: if the first BGS role check yields two results (1 and 2), the next call
        // receives 1 + 2 = 3 as its start number.
        int index = 1;

        switch (msgType.getEnumType()) {
            case BGSDokument:
                for (String xPath : XPATH_BGS_SIG) {
                    ruleResultList.addAll(checkSignatureIdATBRolle(doc, xPath, index + ruleResultList.size()));
                }
                for (String xPath : XPATH_BGS_SIG_ID) {
                    ruleResultList.addAll(checkSignatureId(doc, xPath, index + ruleResultList.size()));
                }
                break;

            case UNSDokument:
                for (String xPath : XPATH_UNS_SIG) {
                    ruleResultList.addAll(checkSignatureIdATBRolle(doc, xPath, index + ruleResultList.size()));
                }
                break;

            case ENSNDokument:
                for (String xPath : XPATH_ENSN_SIG) {
                    ruleResultList.addAll(checkSignatureIdATBRolle(doc, xPath, index + ruleResultList.size()));
                }
                for (String xPath : XPATH_ENSN_SIG_ID) {
                    ruleResultList.addAll(checkSignatureId(doc, xPath, index + ruleResultList.size()));
                }
                // The creator-layer rule depends on whether the document is an EN or an SN. When
                // it is neither, that check is skipped with only a warning, so wrong creator Ids
                // go unreported.
                if (BMUMessageType.ENStatus.EN.equals(msgType.getENStatus())) {
                    ruleResultList.addAll(checkSignatureId(doc, XPATH_EN_SIG_ID, index + ruleResultList.size()));
                } else if (BMUMessageType.ENStatus.SN.equals(msgType.getENStatus())) {
                    ruleResultList.addAll(checkSignatureId(doc, XPATH_SN_SIG_ID, index + ruleResultList.size()));
                } else {
                    LOGGER.warn("Prüfregel 'SignatureID' wird nicht vollständig angewendet, weil nicht ermittelt werden konnte, ob es sich um einen EN oder SN handelt!");
                }
                break;

            // FR documents get only fixed-prefix checks, covering the ENT and BEH layers.
            case FRDokument:
                for (String xPath : XPATH_FR_SIG_ID) {
                    ruleResultList.addAll(checkSignatureId(doc, xPath, index + ruleResultList.size()));
                }
                break;

            // Any other message type yields an empty list, which reads as no violations.
            default:
                LOGGER.warn("unexpected message-type: " + msgType.getEnumType());
                break;
        }

        return ruleResultList;
    }

    /**
     * Liefert Regel-spezifische technische Informationen, die im Regeltext enthalten sind
     *
     * @return Regel-spezifische technische Informationen
     */
    public static String getTechDoc() {
        // Lists every expression array used by execute, rendered with Arrays.deepToString, with
        // one section per message type.
        final StringBuilder builder = new StringBuilder();
        builder.append("XPathes für die Prüfung von Begleitscheinen");
        builder.append("\n");
        builder.append("1. Rolle in der Signatur-ID muss der Rolle in ATBRolle des Layers entsprechen: ");
        builder.append(Arrays.deepToString(XPATH_BGS_SIG));
        builder.append("\n");
        builder.append("2. Rolle in der Signatur-ID muss der für diesen Layer zu erwartenden Rolle entsprechen: ");
        builder.append(Arrays.deepToString(XPATH_BGS_SIG_ID));

        builder.append("\n");
        builder.append("XPathes für die Prüfung von Übernahmescheinen (Rolle in der Signatur-ID muss der Rolle in ATBRolle des Layers entsprechen): ");
        builder.append(Arrays.deepToString(XPATH_UNS_SIG));

        builder.append("\n");
        builder.append("XPathes für die Prüfung von Nachweisen");
        builder.append("\n");
        builder.append("1. Rolle in der Signatur-ID muss der Rolle in ATBRolle des Layers entsprechen: ");
        builder.append(Arrays.deepToString(XPATH_ENSN_SIG));
        builder.append("\n");
        builder.append("2. Rolle in der Signatur-ID muss der für diesen Layer zu erwartenden Rolle entsprechen: ");
        builder.append(Arrays.deepToString(XPATH_ENSN_SIG_ID));

        builder.append("\n");
        builder.append("XPath für die Prüfung von Entsorgungsnachweisen: ");
        builder.append(XPATH_EN_SIG_ID);

        builder.append("\n");
        builder.append("XPath für die Prüfung von Sammelentsorgungsnachweisen: ");
        builder.append(XPATH_SN_SIG_ID);

        builder.append("\n");
        builder.append("XPathes für die Prüfung von Freistellungen (Rolle in der Signatur-ID muss der für diesen Layer zu erwartenden Rolle entsprechen): ");
        builder.append(Arrays.deepToString(XPATH_FR_SIG_ID));

        return builder.toString();
    }

}

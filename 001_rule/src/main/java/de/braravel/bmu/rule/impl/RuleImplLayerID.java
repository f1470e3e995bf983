/*
 * Checks that the LayerID of each layer in a BMU document starts with the role prefix that the
 * layer must carry, and reports each mismatch as a numbered RuleResult holding the LayerID.
 * execute chooses XPath arrays by message type. checkLayerIdATBRolle compares each selected
 * layer's LayerID with the prefix of the Rolle named in that layer's own ATBRolle attribute.
 * checkLayerId runs XPaths that already select only the LayerID attributes lacking the fixed
 * expected prefix. Result numbers run on across all checks because each call starts at 1 plus the
 * number of results already collected.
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
 * Layer IDs müssen mit einer passenden Rolle beginnen.
 * 
 */
public final class RuleImplLayerID extends RuleImpl {

    private static final long serialVersionUID = 1L;
    /**
     * Layer types whose expected role comes from their own ATBRolle attribute, so they are handled
     * by checkLayerIdATBRolle.
     */
    private static final String[] XPATH_BGS_LAYER = { "/descendant::bgs:BGSVorlageLayer",
	    "/descendant::bgs:BGSErgaenzungsLayer" };
    /**
     * Each XPath targets one fixed-role layer type and keeps only its LayerID attributes without
     * that role's prefix, so every node returned is already a violation.
     */
    private static final String[] XPATH_BGS_LAYER_ID = {
	    "/descendant::bgs:BGSERZLayer/@lib:LayerID[not(starts-with(.,'ERZ'))]",
	    "/descendant::bgs:BGSBEFLayer/@lib:LayerID[not(starts-with(.,'BEF'))]",
	    "/descendant::bgs:BGSZWLLayer/@lib:LayerID[not(starts-with(.,'ZWL'))]",
	    "/descendant::bgs:BGSENTLayer/@lib:LayerID[not(starts-with(.,'ENT'))]",
	    "/descendant::bgs:BGSBEHLayer/@lib:LayerID[not(starts-with(.,'BEH'))]" };
    private static final String[] XPATH_ENS_LAYER = { "/descendant::en:ENSNVorlageLayer",
	    "/descendant::en:ENSNErgaenzungsLayer" };
    /**
     * Entsorgungsnachweis variant: ERZ layers may start with either ERZ or BVE.
     */
    private static final String[] XPATH_EN_LAYER_ID = { "/descendant::en:ENSNERZLayer/@lib:LayerID[not(starts-with(.,'ERZ')) and not(starts-with(.,'BVE'))]",
	    "/descendant::en:ENSNENTLayer/@lib:LayerID[not(starts-with(.,'ENT'))]",
	    "/descendant::en:ENSNBEHLayer/@lib:LayerID[not(starts-with(.,'BEH'))]" };
    /**
     * Sammelentsorgungsnachweis variant: the same layer types, but ERZ layers must start with BEF.
     */
    private static final String[] XPATH_SN_LAYER_ID = { 
            "/descendant::en:ENSNERZLayer/@lib:LayerID[not(starts-with(.,'BEF'))]",
	    "/descendant::en:ENSNENTLayer/@lib:LayerID[not(starts-with(.,'ENT'))]",
	    "/descendant::en:ENSNBEHLayer/@lib:LayerID[not(starts-with(.,'BEH'))]" };
    /**
     * Übernahmescheine are only checked against ATBRolle; there is no fixed-prefix list for them.
     */
    private static final String[] XPATH_UNS_LAYER = { "/descendant::bgs:UNSVorlageLayer",
	    "/descendant::bgs:UNSBasisLayer", "/descendant::bgs:UNSErgaenzungsLayer" };

    /**
     * Freistellungen are only checked against fixed prefixes; there is no ATBRolle list for them.
     */
    private static final String[] XPATH_FR_LAYER_ID = {
	    "/descendant::en:FRENTLayer/@lib:LayerID[not(starts-with(.,'ENT'))]",
	    "/descendant::en:FRBEHLayer/@lib:LayerID[not(starts-with(.,'BEH'))]" };

    private static final Log LOGGER = LogFactory.getLog(RuleImplLayerID.class);

    /**
     * @param ruleDef Definition der Regel
     */
    public RuleImplLayerID(final RuleDef ruleDef) {
	super(ruleDef);
    }

    /**
     * Reads ATBRolle and LayerID from the TypenBibliothek namespace of each element found by
     * xPath, and reports the LayerID when ATBRolle names no Rolle constant or the LayerID does not
     * start with that Rolle's getIDRolle(). The number rises only per violation, so start index 3
     * with two failing layers yields results 3 and 4.
     */
    private List<RuleResult> checkLayerIdATBRolle(final Document doc, final String xPath, final int index)
	    throws BMUException {
	// ermittle alle Layer und deren ATBRolle und LayerID
	final List<RuleResult> ruleResultList = new ArrayList<>();
	int foundIndex = index;
	final NodeList layerNodeList;
	try {
	    layerNodeList = XPathFassade.getInstance().evaluateNodeList(doc, xPath);
	} catch (final XPathExpressionException e) {
	    throw new BMUException("Fehler beim Prüfen", e);
	}
	for (int i = 0; i < layerNodeList.getLength(); i++) {
	    // The cast relies on xPath selecting elements, as every path in the layer arrays does.
	    final Element layerNode = (Element) layerNodeList.item(i);
	    final String atbRolle = layerNode.getAttributeNS(Namespace.TypenBibliothek.getUri(), "ATBRolle");
	    final String layerID = layerNode.getAttributeNS(Namespace.TypenBibliothek.getUri(), "LayerID");
	    BMUKopfdaten.Rolle rolle = null;
	    try {
		rolle = BMUKopfdaten.Rolle.valueOf(atbRolle);
	    } catch (IllegalArgumentException e) {
		// an ATBRolle that is missing (empty string) or not a Rolle constant fits no LayerID
	    }
	    if (rolle == null || !layerID.startsWith(rolle.getIDRolle())) {
		ruleResultList.add(new RuleResultImpl(getRuleDef(), foundIndex++, layerID));
	    }
	}
	return ruleResultList;
    }

    /**
     * Every node returned is a violation, so results are numbered index, index+1, … in document
     * order, each carrying the attribute's text.
     */
    private List<RuleResult> checkLayerId(final Document doc, final String xPath, final int index) throws BMUException {
	// ermittle Layer Knoten, welche die ID enthalten
	final List<RuleResult> ruleResultList = new ArrayList<>();
	final NodeList layerIdNodeList;
	try {
	    layerIdNodeList = XPathFassade.getInstance().evaluateNodeList(doc, xPath);
	} catch (final XPathExpressionException e) {
	    throw new BMUException("Fehler beim Prüfen", e);
	}
	for (int i = 0; i < layerIdNodeList.getLength(); i++) {
	    final Node layerIdNode = layerIdNodeList.item(i);
	    ruleResultList.add(new RuleResultImpl(getRuleDef(), index + i, layerIdNode.getTextContent()));
	}
	return ruleResultList;
    }

    /**
     * Führt die Regelprüfung durch.
     * 
     * @param bmuDok zu prüfendes Dokument
     * 
     * @return Liste mit den Ergebnissen der Regelprüfung.
     */
    @Override
    public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException {
	final List<RuleResult> ruleResultList = new ArrayList<>();
	final Document doc = bmuDok.getDocument();
	final BMUMessageType msgType = bmuDok.getMessageType();
	// Fixed start number; each call gets index plus the current list size. For example, two
	// ATBRolle violations in a Begleitschein make the first fixed-prefix violation number 3.
	final int index = 1;
	switch (msgType.getEnumType()) {
	case BGSDokument:// begleitschein
	    for (final String xPath : XPATH_BGS_LAYER) {
		ruleResultList.addAll(checkLayerIdATBRolle(doc, xPath, index + ruleResultList.size()));
	    }
	    // Rolle in der Layer-ID muss der für den Layer erwarteten Rolle entsprechen
	    for (final String xPath : XPATH_BGS_LAYER_ID) {
		ruleResultList.addAll(checkLayerId(doc, xPath, index + ruleResultList.size()));
	    }
	    break;
	case UNSDokument:// Uebernahmeschein
	    for (final String xPath : XPATH_UNS_LAYER) {
		ruleResultList.addAll(checkLayerIdATBRolle(doc, xPath, index + ruleResultList.size()));
	    }
	    break;
	case ENSNDokument:// EN oder SN
	    for (final String xPath : XPATH_ENS_LAYER) {
		ruleResultList.addAll(checkLayerIdATBRolle(doc, xPath, index + ruleResultList.size()));
	    }

	    String[] xPathList = null;
	    // ENStatus decides which fixed-prefix list applies; if it is neither EN nor SN, only the
	    // ATBRolle part runs and a warning is logged.
	    if (BMUMessageType.ENStatus.EN.equals(msgType.getENStatus())) {// normaler Entsorgungsnachweis
		xPathList = XPATH_EN_LAYER_ID;
	    } else if (BMUMessageType.ENStatus.SN.equals(msgType.getENStatus())) {// Sammelentsorgungsnachweis
		xPathList = XPATH_SN_LAYER_ID;
	    } else {
		LOGGER.warn("Prüfregel 'LayerID' wird nicht vollständig angewendet, weil nicht ermittelt werden konnte, ob es sich um einen EN oder SN handelt!");
	    }
	    if (xPathList != null) {
		for (final String xPath : xPathList) {
		    ruleResultList.addAll(checkLayerId(doc, xPath, index + ruleResultList.size()));
		}
	    }
	    break;
	case FRDokument:// Freistellung
	    for (final String xPath : XPATH_FR_LAYER_ID) {
		ruleResultList.addAll(checkLayerId(doc, xPath, index + ruleResultList.size()));
	    }
	    break;
	// Other message types get no checks and return an empty list.
	default:
	    LOGGER.warn("unexpected message-type: " + msgType.getEnumType());
	}

	return ruleResultList;
    }

    /**
     * Builds a readable description with one line per XPath group, each array rendered with
     * Arrays.deepToString.
     */
    public static String getTechDoc() {
	final StringBuilder builder = new StringBuilder();
	builder.append("XPathes für die Prüfung von Begleitscheinen");
	builder.append("\n");
	builder.append("1. Rolle in der Layer-ID muss der Rolle in ATBRolle des Layers entsprechen: ");
	builder.append(Arrays.deepToString(XPATH_BGS_LAYER));
	builder.append("\n");
	builder.append("2. Rolle in der Layer-ID muss der für diesen Layer zu erwartenden Rolle entsprechen: ");
	builder.append(Arrays.deepToString(XPATH_BGS_LAYER_ID));
	builder.append("\n");
	builder.append("XPathes für die Prüfung von Übernahmescheinen (Rolle in der Signatur-ID muss der Rolle in ATBRolle des Layers entsprechen): ");
	builder.append(Arrays.deepToString(XPATH_UNS_LAYER));
	builder.append("\n");
	builder.append("XPathes für die Prüfung von Nachweisen (Rolle in der Layer-ID muss der Rolle in ATBRolle des Layers entsprechen): ");
	builder.append(Arrays.deepToString(XPATH_ENS_LAYER));
	builder.append("\n");
	builder.append("XPathes für die Prüfung von Entsorgungsnachweisen (Rolle in der Layer-ID muss der für diesen Layer zu erwartenden Rolle entsprechen): ");
	builder.append(Arrays.deepToString(XPATH_EN_LAYER_ID));
	builder.append("\n");
	builder.append("XPathes für die Prüfung von Sammelentsorgungsnachweisen (Rolle in der Layer-ID muss der für diesen Layer zu erwartenden Rolle entsprechen): ");
	builder.append(Arrays.deepToString(XPATH_SN_LAYER_ID));
	builder.append("\n");
	builder.append("XPathes für die Prüfung von Freistellungen (Rolle in der Signatur-ID muss der für diesen Layer zu erwartenden Rolle entsprechen): ");
	builder.append(Arrays.deepToString(XPATH_FR_LAYER_ID));
	return builder.toString();
    }
}

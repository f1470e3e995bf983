/*
 * Reports each BEF-role layer in Begleitscheine and Übernahmescheine that lacks the
 * ATBBefLfdNummer attribute, giving the layer's LayerID. execute chooses the XPath array by
 * message type and evaluates each XPath in turn. Results are numbered from 1 across all XPaths.
 * Other types only log a warning and return an empty list.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.BMUMessageType;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.schema.Namespace;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Layer der Rollen BegleitscheinBEF und ÜbernahmescheinBEF müssen mit einer
 * ATBBefLfdNummer versehen sein.
 * 
 * 
 */
public final class RuleImplRolleBefLfdNr extends RuleImpl {

    private static final long serialVersionUID = 1L;

    private static final Log LOGGER = LogFactory.getLog(RuleImplRolleBefLfdNr.class);

    /**
     * For Begleitscheine, only Ergänzungs layers with ATBRolle BEF are checked.
     */
    private static final String[] XPATH_BGS_BEFLFDNR = { "/descendant::bgs:BGSErgaenzungsLayer[@lib:ATBRolle='BEF']" };
    /**
     * For Übernahmescheine, both Basis and Ergänzungs layers with ATBRolle BEF are checked.
     */
    private static final String[] XPATH_UNS_BEFLFDNR = {
	    "/descendant::bgs:UNSBasisLayer[@lib:ATBRolle='BEF']",
	    "/descendant::bgs:UNSErgaenzungsLayer[@lib:ATBRolle='BEF']" };

    /**
     * @param ruleDef Definition der Regel
     */
    public RuleImplRolleBefLfdNr(final RuleDef ruleDef) {
	super(ruleDef);
    }

    /**
     * Führt die Prüfregel aus.
     */
    @Override
    public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException {
	final List<RuleResult> ruleResultList = new ArrayList<>();
	BMUMessageType msgType = bmuDok.getMessageType();
	final String[] xPathes;
	switch (msgType.getEnumType()) {
	case BGSDokument: // begleitschein
	    xPathes = XPATH_BGS_BEFLFDNR;
	    break;
	case UNSDokument: // uebernahmeschein
	    xPathes = XPATH_UNS_BEFLFDNR;
	    break;
	default:
	    xPathes = null;
	    LOGGER.warn("unexpected message-type: " + msgType.getEnumType());
	}
	if (xPathes != null) {
	    // Declared outside the XPath loop so numbering continues from one XPath's matches to the
	    // next.
	    int index = 1;
	    NodeList nl;
	    for (final String xPath : xPathes) {
		try {
		    nl = XPathFassade.getInstance().evaluateNodeList(bmuDok.getDocument(), xPath);
		} catch (final XPathExpressionException e) {
		    throw new BMUException("Fehler beim Prüfen", e);
		}
		for (int i = 0; i < nl.getLength(); i++) {
		    final Element layer = (Element) nl.item(i);
		    final String layerID = layer.getAttributeNS(Namespace.TypenBibliothek.getUri(), "LayerID");
		    // Only the attribute's presence is tested; its value is not inspected.
		    if (!layer.hasAttributeNS(Namespace.TypenBibliothek.getUri(), "ATBBefLfdNummer")) {
			ruleResultList.add(new RuleResultImpl(getRuleDef(), index++, layerID));
		    }
		}
	    }
	}
	return ruleResultList;
    }

    /**
     * Lists both XPath arrays as text.
     */
    public static String getTechDoc() {
	final StringBuilder builder = new StringBuilder();
	builder.append("XPathes für die Ermittlung der zu prüfenden Layer von Begleitscheinen: ");
	builder.append(Arrays.deepToString(XPATH_BGS_BEFLFDNR));
	builder.append("\n");
	builder.append("XPathes für die Ermittlung der zu prüfenden Layer von Übernahmescheinen: ");
	builder.append(Arrays.deepToString(XPATH_UNS_BEFLFDNR));
	return builder.toString();
    }
}

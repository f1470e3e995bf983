/*
 * Reports each element on which a default, unprefixed namespace is in scope, one numbered result
 * per element, carrying the element's short path from XmlUtils. The selection is made entirely by
 * one XPath over the namespace axis.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.util.XmlUtils;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Prüft, ob keine Default-Namespace verwendet wird. 
 * Es müssen <b>immer</b> Prefixe verwendet werden!
 * 
 * 
 */
public final class RuleImplSchemaDefaultNS extends RuleImpl {

    /**
     * serial version UID
     */
    private static final long serialVersionUID = 1L;
    
    private static final Log LOGGER = LogFactory.getLog(RuleImplSchemaDefaultNS.class);

    /**
     * A namespace node with an empty name is the default namespace. Because the namespace axis
     * holds in-scope namespaces, descendants of the declaring element match as well.
     */
    private static final String XPATH_DEFAULT_NS = "//*/namespace::*[name()='']";


    /**
     * Konstruktor
     * @param ruleDef Definition der Regel
     */
    public RuleImplSchemaDefaultNS(final RuleDef ruleDef) {
	super(ruleDef);
    }

    @Override
    public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException {
	final List<RuleResult> ruleResultList = new ArrayList<>();
	final XPathFassade xpf = XPathFassade.getInstance();
	final NodeList nodeList;
	try {
	    nodeList = xpf.evaluateNodeList(bmuDok.getDocument(), XPATH_DEFAULT_NS);

	    int index = 1;
	    for (int i = 0; i < nodeList.getLength(); i++) {
		final Node item = nodeList.item(i);
		final Attr attr = (Attr) item;
		final Node node = attr.getOwnerElement();
		// The namespace node itself has no useful location, so the owning element's path
		// identifies where the default namespace applies.
		final String path = XmlUtils.getNodePathShort(node);
		ruleResultList.add(new RuleResultImpl(getRuleDef(), index++, path));
		LOGGER.debug("DefaultNSDeklaration gefunden: " + path);
	    }
	} catch (XPathExpressionException e) {
	    throw new BMUException("Fehler beim Prüfen", e);
	}
	return ruleResultList;
    }

    /**
     * Returns the single XPath as the rule's description.
     */
    public static String getTechDoc() {
	final StringBuilder builder = new StringBuilder();
	builder.append("XPath für die Ermittlung der zu prüfenden Inhalte: ");
	builder.append(XPATH_DEFAULT_NS);
	return builder.toString();
    }
}

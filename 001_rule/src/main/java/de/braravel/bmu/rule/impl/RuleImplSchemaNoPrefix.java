/*
 * Reports every element of the message that belongs to no XML namespace, one result per element in
 * document order. execute runs a single XPath over the whole DOM through the shared XPathFassade.
 * Each match becomes a numbered result whose text is the element's short path from XmlUtils.
 * getTechDoc exposes the same expression for the rule text.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Production-Regel: Ergänzungsinformation enthalten sind entgegen Vorgabe BMU ohne Namensraum-Prefix
 *
 */
public final class RuleImplSchemaNoPrefix extends RuleImpl {

    private static final long serialVersionUID = 1L;

    private static final Log LOGGER = LogFactory.getLog(RuleImplSchemaNoPrefix.class);

    /**
     * The test is on the namespace URI, not the lexical prefix. An unprefixed element under a
     * declared default namespace has a non-empty URI and is therefore not selected.
     */
    private static final String XPATH_NO_PREFIX = "//*[namespace-uri()='']";

    /**
     * Konstruktor
     * @param ruleDef Regel
     */
    public RuleImplSchemaNoPrefix(final RuleDef ruleDef) {
        super(ruleDef);
    }

    @Override
    public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException {
        final List<RuleResult> ruleResultList = new ArrayList<>();

        final XPathFassade xpf = XPathFassade.getInstance();

        try {
            final NodeList nodeList = xpf.evaluateNodeList(bmuDok.getDocument(), XPATH_NO_PREFIX);
            // Result numbers start at 1 and rise by one per match, so the first element found
            // becomes result 1 and the third becomes result 3.
            int index = 1;
            for (int i = 0; i < nodeList.getLength(); i++) {
                final Node node = nodeList.item(i);
                final String path = XmlUtils.getNodePathShort(node);
                ruleResultList.add(new RuleResultImpl(getRuleDef(), index++, path));
                LOGGER.debug("Element ohne Präfix gefunden: " + path);
            }

            return ruleResultList;
        } catch (XPathExpressionException e) {
            // An expression the XPath engine cannot evaluate aborts the rule instead of yielding
            // an empty, passing result.
            throw new BMUException("Fehler beim Prüfen", e);
        }
    }

    /**
     * Liefert Regel-spezifische technische Informationen, die im Regeltext enthalten sind
     *
     * @return Regel-spezifische technische Informationen
     */
    public static String getTechDoc() {
        final StringBuilder builder = new StringBuilder();
        builder.append("XPath für die Ermittlung der zu prüfenden Inhalte: ");
        builder.append(XPATH_NO_PREFIX);
        return builder.toString();
    }
}

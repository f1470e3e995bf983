package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.SignatureVerificationResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.schema.Namespace;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * RFC 4050: Meldet Signaturen, deren Schlüssel als ECDSAKeyValue im Namensraum xmldsig-more angegeben ist
 *
 */
public final class RuleImplSignatureRFC4050 extends RuleImpl {

    private static final long serialVersionUID = 1L;

    /**
     * Built from the xmldsig_more prefix, so it selects ECDSAKeyValue only in that namespace, at
     * any depth.
     */
    private static final String XPATH_ECDSAKEYVALUE = "/descendant::" + Namespace.xmldsig_more.getPrefix() + ":ECDSAKeyValue";

    /**
     * Konstruktor
     * @param ruleDef Regel
     */
    public RuleImplSignatureRFC4050(final RuleDef ruleDef) {
        super(ruleDef);
    }

    @Override
    public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException {
        final List<RuleResult> ruleResultList = new ArrayList<>();
        final XPathFassade xpf = XPathFassade.getInstance();

        try {
            final NodeList nl = xpf.evaluateNodeList(bmuDok.getDocument(), XPATH_ECDSAKEYVALUE);

            int index = 1;
            for (int i = 0; i < nl.getLength(); i++) {
                final Element keyNode = (Element) nl.item(i);
                // Takes the Id of the enclosing ds:Signature; the result is used as the key for
                // looking up that signature's verification result.
                final String sigID = XPathFassade.getInstance().evaluate(keyNode, "ancestor::ds:Signature/@Id");
                final SignatureVerificationResult svr = bmuDok.getMessageType().getSignatureVerificationResult(sigID);

                // A key is reported only if the verification result enables this rule for that
                // signature; a key of a signature without Id or result is skipped.
                if (svr != null && svr.isEnabled(getRuleDef())) {
                    ruleResultList.add(new RuleResultImpl(getRuleDef(), index++, sigID));
                }
            }

            return ruleResultList;
        } catch (XPathExpressionException e) {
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
        builder.append(XPATH_ECDSAKEYVALUE);
        return builder.toString();
    }

}

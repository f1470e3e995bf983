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
 * 
 * <p>
 * Regel zur Prüfung auf Elemente 'ECKeyValue' aus dem XMLDsig-Namespace 'xmldsig11' in Signaturen,
 * die nicht als eIDAS-Signatur verifiziert wurden.
 * </p>
 * 
 *
 */
public final class RuleImplSignatureXmlDSig11 extends RuleImpl {

  private static final long serialVersionUID = 1L;

  /**
   * The prefix comes from the Namespace enum, so it must match the prefix that XPathFassade binds
   * for the xmldsig11 namespace.
   */
  private static final String XPATH_ECKEYVALUE = "/descendant::" + Namespace.xmldsig11.getPrefix() + ":ECKeyValue";

  /**
   * Standard-Konstruktor
   * 
   * @param ruleDef
   *          Namen und Parameter der Regel
   */
  public RuleImplSignatureXmlDSig11(final RuleDef ruleDef) {
    super(ruleDef);
  }

  @Override
  public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException {
    List<RuleResult> ruleResultList = new ArrayList<RuleResult>();

    XPathFassade xpf = XPathFassade.getInstance();

    try {
      NodeList nl = xpf.evaluateNodeList(bmuDok.getDocument(), XPATH_ECKEYVALUE);

      int index = 1;
      for (int i = 0; i < nl.getLength(); i++) {
        Element keyNode = (Element) nl.item(i);
        // The Id is taken from the enclosing ds:Signature. An ECKeyValue found outside any
        // signature gets the string value of an empty node set.
        String sigID = XPathFassade.getInstance().evaluate(keyNode, "ancestor::ds:Signature/@Id");

        SignatureVerificationResult svr = bmuDok.getMessageType().getSignatureVerificationResult(sigID);

        // A result is added only when the signature has a result, the rule is enabled for it and
        // it was not verified as eIDAS.
        if (svr != null && svr.isEnabled(getRuleDef())) {
          if (!svr.isEIDAS()) {
            // One result per ECKeyValue element, so a signature with two such elements is reported
            // twice with consecutive indexes.
            ruleResultList.add(new RuleResultImpl(getRuleDef(), index++, sigID));
          }
        }
      }
    } catch (XPathExpressionException e) {
      throw new BMUException("Fehler beim Pr\u00fcfen", e);
    }

    return ruleResultList;
  }

  /**
   * Liefert die technische Beschreibung der Regel.
   */
  public static String getTechDoc() {
    StringBuilder builder = new StringBuilder();
    builder.append("XPath f\u00fcr die Ermittlung der zu pr\u00fcfenden Inhalte: ");
    builder.append(XPATH_ECKEYVALUE);

    return builder.toString();
  }

}

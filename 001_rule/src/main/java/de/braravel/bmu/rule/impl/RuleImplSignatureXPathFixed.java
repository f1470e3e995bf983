/*
 * For each ds:Signature element with an Id anywhere in the document whose verification result
 * exists and enables this rule, the method checks that the signature holds exactly one intersect
 * filter and exactly one subtract filter and that their text equals fixed expressions. Each
 * deviation adds one RuleResult numbered from a counter that runs across all signatures, so one
 * signature can yield up to two results. An XPathExpressionException stops the check and is
 * rethrown as BMUException.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.SignatureVerificationResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Prüfung der festen XPaths innerhalb einer Signatur, die für die BMU-Schnittstelle vorgegeben werden.
 * </p>
 * <p>
 * <ul>
 * <li>Der XPath-Ausdruck des intersect-Filters muss {@code here()/ancestor::*[6]} lauten.</li>
 * <li>Der XPath-Ausdruck des subtract-Filters muss entweder die Signatur unterhalb von {@code here()/ancestor::*[6]}
 * oder die auf {@code here()/ancestor::*[5]} folgende Signatur ausschließen.</li>
 * </ul>
 * Fehlt einer der beiden Filter oder ist er mehrfach vorhanden, wird ebenfalls eine Meldung erzeugt.
 * </p>
 */
public final class RuleImplSignatureXPathFixed extends RuleImpl {

  private static final long serialVersionUID = 1L;

  private static final Log LOGGER = LogFactory.getLog(RuleImplSignatureXPathFixed.class);

  /**
   * Only signatures carrying an Id attribute are selected, because the Id is the key for looking
   * up the verification result.
   */
  private static final String XPATH_SIGNATURE = "/descendant::ds:Signature[@Id]";

  /**
   * Evaluated relative to the signature element, so a filter nested at any depth below it is
   * found.
   */
  private static final String XPATH_SIGXPATH_INTERSECT = "descendant::dsf:XPath[@Filter='intersect']";

  private static final String XPATH_SIGXPATH_SUBTRACT = "descendant::dsf:XPath[@Filter='subtract']";

  /**
   * Standard-Konstruktor
   * 
   * @param ruleDef
   *          Namen und Parameter der Regel
   */
  public RuleImplSignatureXPathFixed(final RuleDef ruleDef) {
    super(ruleDef);
  }

  @Override
  public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException {
    List<RuleResult> ruleResultList = new ArrayList<RuleResult>();

    XPathFassade xpf = XPathFassade.getInstance();
    // The counter is shared by all signatures and both checks. For example, a missing intersect
    // filter in the first signature gets 1, a wrong subtract filter there gets 2, and the next
    // signature's first finding gets 3.
    int index = 1;

    try {

      NodeList nlSig = xpf.evaluateNodeList(bmuDok.getDocument(), XPATH_SIGNATURE);
      for (int i = 0; i < nlSig.getLength(); i++) {
        Node sigNode = nlSig.item(i);

        if (sigNode instanceof Element) {
          Element sigElem = (Element) sigNode;
          String sigID = sigElem.getAttribute("Id");
          // If no result exists for this Id, the check at the next line skips the signature
          // silently.
          SignatureVerificationResult svr = bmuDok.getMessageType().getSignatureVerificationResult(sigID);

          if (svr != null && svr.isEnabled(getRuleDef())) {
            NodeList nl = xpf.evaluateNodeList(sigElem, XPATH_SIGXPATH_INTERSECT);
            // Zero matches and two or more matches both take the else branch and produce a single
            // result.
            if (nl.getLength() == 1) {
              Element xPathNode = (Element) nl.item(0);
              String xPath = xPathNode.getTextContent();
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Checking Intersect-XPath of Signature with ID '" + sigID + "': " + xPath);
              }
              // The comparison is exact, so surrounding whitespace or any other spelling of an
              // equivalent expression counts as a deviation.
              if (!"here()/ancestor::*[6]".equals(xPath)) {
                ruleResultList.add(new RuleResultImpl(getRuleDef(), index++, sigID));
              }
            } else {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Missing or multiple Intersect-XPath in Signature with ID '" + sigID);
              }
              ruleResultList.add(new RuleResultImpl(getRuleDef(), index++, sigID));
            }

            // The subtract check runs regardless of the intersect outcome, so both findings can be
            // reported for the same signature.
            nl = xpf.evaluateNodeList(sigElem, XPATH_SIGXPATH_SUBTRACT);
            if (nl.getLength() == 1) {
              Element xPathNode = (Element) nl.item(0);
              String xPath = xPathNode.getTextContent();
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Checking Subtract-XPath of Signature with ID '" + sigID + "': " + xPath);
              }

              // zwei zulässige Pfade
              if (!("here()/ancestor::*[6]/*[namespace-uri()='http://www.w3.org/2000/09/xmldsig#' and local-name()='Signature']"
                  .equals(xPath)
                  || "here()/ancestor::*[5]/following-sibling::*[namespace-uri()='http://www.w3.org/2000/09/xmldsig#' and local-name()='Signature']"
                      .equals(xPath))) {
                // Because the OR is negated, a result is added only when the text matches neither
                // of the two accepted expressions.
                ruleResultList.add(new RuleResultImpl(getRuleDef(), index++, sigID));
              }
            } else {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Missing or multiple Subtract-XPath in Signature with ID '" + sigID);
              }
              ruleResultList.add(new RuleResultImpl(getRuleDef(), index++, sigID));
            }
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
    // The description lists only the two filter paths, not the signature selection path.
    StringBuilder builder = new StringBuilder();
    builder.append("XPathes f\u00fcr die Ermittlung der zu pr\u00fcfenden Inhalte: ");
    builder.append(XPATH_SIGXPATH_INTERSECT);
    builder.append(", ");
    builder.append(XPATH_SIGXPATH_SUBTRACT);
    builder.append(", die ermittelten XPath-Audr\u00fccke m\u00fcssen den Vorgaben der BMU-Schnittstelle entsprechen.");

    return builder.toString();
  }

}

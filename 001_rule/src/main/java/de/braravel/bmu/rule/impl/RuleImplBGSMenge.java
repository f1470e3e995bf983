/*
 * Checks the amount in the last bgs:Menge element that has a bgs:Daten parent, and reports one
 * finding when that amount is zero or negative. RuleImpl.executeInternal calls execute only when
 * the rule is enabled for the document, and holds a lock on the document while it runs.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

/**
 * Prüft, ob die Menge der letzten Position größer 0 ist.
 * 
 * 
 */
public final class RuleImplBGSMenge extends RuleImpl {
    private static final long serialVersionUID = 1L;

    /**
     * XPath-Expression um die Menge zu ermitteln.
     */

    private static final String XPATH_MENGE    = "/descendant::bgs:Menge[parent::bgs:Daten][last()]";


    /**
     * Erstellt ein neues RuleImplBGSMenge Objekt für den übergebenen RuleDef
     * 
     * @param ruleDef
     *            Regel
     */
    public RuleImplBGSMenge(RuleDef ruleDef) {
        super(ruleDef);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<RuleResult> execute(BMUDokument bmuDok) throws BMUException {
        List<RuleResult> ruleResultList = new ArrayList<RuleResult>();
        double menge;
        try {
            menge =
                    XPathFassade
                            .getInstance()
                            .evalNumber(bmuDok.getDocument().getDocumentElement(), XPATH_MENGE);
        } catch (XPathExpressionException e) {
            // An expression failure becomes a rule-system error rather than a finding.
            throw new BMUException("Fehler beim Prüfen", e);
        }
        // A NaN value makes this comparison false, so it adds no finding. For example, -2.5 yields
        // one result with the text "-2.5", and 0 yields "0.0".
        if (menge <= 0)
        {
            ruleResultList.add(new RuleResultImpl(getRuleDef(), 1,
                    Double.toString(menge)));
        }

        // An empty list means the amount passed the check.
        return ruleResultList;
    }

    /**
     * Liefert den Inhaltsbeschreibungstext
     * 
     * @return Inhaltsbeschreibungstext
     */
    public static String getTechDoc() {
        return "XPath für die Ermittlung der Menge: " + XPATH_MENGE;
    }
}

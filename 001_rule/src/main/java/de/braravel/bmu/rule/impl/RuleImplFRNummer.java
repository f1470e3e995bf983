/*
 * Raises one rule result, numbered 1 with no detail text, when the document contains neither a
 * lib:FreistellungsNr directly under en:Freistellungsnummer nor an en:VorlaeufigeFRNr whose parent
 * carries a lib:LayerID attribute. The check is a single boolean XPath run through XPathFassade on
 * the document element, and getTechDoc returns that XPath for documentation.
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
 * Prüft, dass eine vorläufige FR-Nr. bzw. Freistellungsnummer existiert.
 */
public final class RuleImplFRNummer extends RuleImpl
{
    private static final long serialVersionUID = 1L;

    /**
     * Konstruktor.
     *
     * @param ruleDef RuleDef
     */
    public RuleImplFRNummer(final RuleDef ruleDef)
    {
        super(ruleDef);
    }

    /** XPath für Prüfung: liefert true, wenn weder Freistellungsnummer noch vorläufige FR-Nr. vorhanden sind */
    private static final String XPATH_FRNR = 
    		"count(/descendant::lib:FreistellungsNr[parent::en:Freistellungsnummer])=0 and "
    		+ "count(/descendant::en:VorlaeufigeFRNr[parent::*[@lib:LayerID]])=0";
     
    /* (non-Javadoc)
     * @see de.braravel.bmu.rule.impl.RuleImpl#execute(de.braravel.bmu.rule.BMUDokument)
     */
    @Override
    public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException
    {
        final List<RuleResult> ruleResultList = new ArrayList<RuleResult>();

        try {
			// Either element alone is enough to pass; only presence is counted and the text is not
			// tested, so an empty FreistellungsNr element still satisfies the rule.
			if (XPathFassade.getInstance().evalBool(bmuDok.getDocument().getDocumentElement(), XPATH_FRNR)) {
    			ruleResultList.add(new RuleResultImpl(getRuleDef(), 1, null));
    		}
		} catch (final XPathExpressionException e) {
			throw new BMUException("Fehler beim Prüfen", e);
		}

        return ruleResultList;
    }

    /**
     * Liefert Dokumentation der Prüfung.
     * @return String
     */
    public static String getTechDoc()
    {
        // getTechDoc is static, so the documentation can be produced without a RuleDef or an
        // instance.
        final StringBuilder builder = new StringBuilder();
        builder.append("XPath für die Prüfung: ");
        builder.append(XPATH_FRNR);
        return builder.toString();
    }

}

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
 * Prüft für ENS-Dokumente, dass bei vorhandenem en:VE ein lib:Name oder en:NameBev
 * in der VerantwortlicheErklaerung existiert.
 */
public final class RuleImplENSVEName extends RuleImpl
{
    private static final long serialVersionUID = 1L;

    /**
     * Konstruktor.
     *
     * @param ruleDef RuleDef
     */
    public RuleImplENSVEName(final RuleDef ruleDef)
    {
        super(ruleDef);
    }

    /** XPath für Prüfung: liefert true, wenn en:VE vorhanden ist, aber weder lib:Name noch en:NameBev angegeben sind */
    private static final String XPATH_VE_NAME = "count(descendant::en:VE)>0 and "
            + "string-length(descendant::lib:Name[parent::en:VerantwortlicheErklaerung][last()])=0 and "
            + "string-length(descendant::en:NameBev[parent::en:VerantwortlicheErklaerung][last()])=0";
    
    /* (non-Javadoc)
     * @see de.braravel.bmu.rule.impl.RuleImpl#execute(de.braravel.bmu.rule.BMUDokument)
     */
    @Override
    public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException
    {
        final List<RuleResult> ruleResultList = new ArrayList<RuleResult>();
        
        try {
        	// The XPath is evaluated from the document element, so descendant:: covers every
        	// element below the root; a document without any en:VE never yields a result, and an
        	// empty lib:Name counts as missing.
        	if (XPathFassade.getInstance().evalBool(bmuDok.getDocument().getDocumentElement(), XPATH_VE_NAME)) {
        		// At most one result per document, always with number 1 and no id, no matter how
        		// many en:VE elements lack a name.
        		ruleResultList.add(new RuleResultImpl(getRuleDef(), 1, null));
        	}
		} catch (final XPathExpressionException e) {
			// Expression errors are wrapped so callers only handle BMUException; no partial
			// results are returned.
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
        final StringBuilder builder = new StringBuilder();
        builder.append("XPath für die Prüfung: ");
        builder.append(XPATH_VE_NAME);
        return builder.toString();
    }
    
}

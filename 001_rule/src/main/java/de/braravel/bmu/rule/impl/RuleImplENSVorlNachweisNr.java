/*
 * Reports one rule result, numbered 1 with no detail text, when the document holds more than one
 * en:VorlaeufigeENNr outside en:DADokument and the first and last of them differ in string value.
 * execute evaluates this single XPath against the document element through the shared XPathFassade
 * instance and wraps any expression error in a BMUException; getTechDoc exposes the same XPath
 * text for documentation.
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
 * Prüft, dass die erste und die letzte vorläufige EN-Nr. (außerhalb von en:DADokument) übereinstimmen.
 */
public final class RuleImplENSVorlNachweisNr extends RuleImpl 
{
	private static final long serialVersionUID = 1L;

	/**
	 * Konstruktor.
	 *
	 * @param ruleDef RuleDef
	 */
	public RuleImplENSVorlNachweisNr(final RuleDef ruleDef)
	{
		super(ruleDef);
	}
	
	/**
	 * With zero or one matching element the count test is false, so no result is raised; only the
	 * first and last are compared, so the values A, B, A pass while A, A, B fail.
	 */
	private static final String XPATH_VORLNACHWEISNR = "count(/descendant::en:VorlaeufigeENNr[not(parent::en:DADokument)]) > 1 and not("
		+ "/descendant::en:VorlaeufigeENNr[not(parent::en:DADokument)][1]"
		+ "=/descendant::en:VorlaeufigeENNr[not(parent::en:DADokument)][last()])";
	
	/* (non-Javadoc)
	 * @see de.braravel.bmu.rule.impl.RuleImpl#execute(de.braravel.bmu.rule.BMUDokument)
	 */
	@Override
	public List<RuleResult> execute(final BMUDokument bmuDok) throws BMUException
	{
		final List<RuleResult> ruleResultList = new ArrayList<RuleResult>();
		try {
			if (XPathFassade.getInstance().evalBool(bmuDok.getDocument().getDocumentElement(), XPATH_VORLNACHWEISNR)) {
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
		final StringBuilder builder = new StringBuilder();
		builder.append("XPath für die Prüfung: ");
		builder.append(XPATH_VORLNACHWEISNR);
		return builder.toString();
	}
	
}

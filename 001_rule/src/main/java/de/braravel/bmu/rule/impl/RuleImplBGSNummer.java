/*
 * Flags a document once when both the BGSVorlageLayer and the BGSERZLayer carry a BGSNummer but no
 * PaginierNr of the former equals any PaginierNr of the latter. execute evaluates the one XPath
 * against the document element and returns at most one result, with index 1 and no detail, while
 * getTechDoc returns the same expression.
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

public final class RuleImplBGSNummer extends RuleImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * XPath '=' between node-sets is true if any pair matches, so a hit needs no common value at
	 * all: Vorlage '1' against ERZ '2' is a hit, and a layer without BGSNummer is never one.
	 */
	private static final String XPATH_NR = "count(/descendant::bgs:BGSVorlageLayer/bgs:BGSNummer)>0 and count(/descendant::bgs:BGSERZLayer/bgs:BGSNummer)>0 and "
			+ "not(/descendant::bgs:BGSVorlageLayer/bgs:BGSNummer/lib:PaginierNr=/descendant::bgs:BGSERZLayer/bgs:BGSNummer/lib:PaginierNr)";

	/**
	 * @param ruleDef
	 *            Instanz von <code>RuleDef</code>
	 */
	public RuleImplBGSNummer(final RuleDef ruleDef) {
		super(ruleDef);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<RuleResult> execute(BMUDokument bmuDok) throws BMUException {
		List<RuleResult> ruleResultList = new ArrayList<>();

		try {
			if (XPathFassade
					.getInstance()
					.evalBool(bmuDok.getDocument().getDocumentElement(),
							XPATH_NR)) {
				ruleResultList.add(new RuleResultImpl(this.getRuleDef(), 1,
						null));
			}
			return ruleResultList;
		} catch (XPathExpressionException e) {
			throw new BMUException("Fehler beim Prüfen", e);
		}
	}

	/**
	 * TECHDOC.
	 * 
	 * @return String TECHDOC
	 */
	public static String getTechDoc() {
		return "XPath für die Prüfung: " + XPATH_NR;
	}
}

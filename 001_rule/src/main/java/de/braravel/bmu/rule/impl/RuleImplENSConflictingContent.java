/*
 * Runs seven independent XPath checks for contradictory content against the document element, in a
 * fixed order. Each check that evaluates true adds one result whose third argument is a German
 * message naming the conflict. Indexes count only the hits, so a result's number depends on which
 * earlier checks fired. No state is kept between calls, and getTechDoc lists all seven expressions
 * with labels.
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

public final class RuleImplENSConflictingContent extends RuleImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * /descendant::x[last()] picks the last IndicatorMitBB in document order, so only that
	 * occurrence decides. It matches as the string 'false' or numerically as 0, for example '0'. A
	 * missing indicator satisfies neither comparison, so it gives no hit.
	 */
	private static final String XPATH_ERZ_VERMERKE = "("
			+ "/descendant::en:IndicatorMitBB[last()]='false' or /descendant::en:IndicatorMitBB[last()]=0"
			+ ") and "
			+ "count(/descendant::en:Abfallerzeugervermerke) > 0";

	/**
	 * The same indicator test on IndicatorEN, where the Erzeuger must be a child of the last
	 * Abfallherkunft in document order.
	 */
	private static final String XPATH_SN_ERZEUGER = "("
			+ "/descendant::en:IndicatorEN[last()]='false' or /descendant::en:IndicatorEN[last()]=0"
			+ ") and "
			+ "count(/descendant::en:Abfallherkunft[last()]/en:Erzeuger) > 0";

	/**
	 * The inverse case: indicator 'true' or 1, together with a Sammler under the last
	 * Abfallherkunft.
	 */
	private static final String XPATH_EN_SAMMLER = "("
			+ "/descendant::en:IndicatorEN[last()]='true' or /descendant::en:IndicatorEN[last()]=1"
			+ ") and "
			+ "count(/descendant::en:Abfallherkunft[last()]/en:Sammler) > 0";

	/**
	 * Either branch fires when both Deckblatt and VE carry the field but no value on one side
	 * equals any value on the other, because node-set '=' is existential. Example: a Deckblatt key
	 * 'A' against a VE key 'B' fires, and adding a second VE key 'A' clears it.
	 */
	private static final String XPATH_ABFALLART_DB = "("
			+ "count(/descendant::en:Abfallschluessel[ancestor::en:Deckblatt]) > 0 and "
			+ "count(/descendant::en:Abfallschluessel[ancestor::en:VE]) > 0 and "
			+ "(not(/descendant::en:Abfallschluessel[ancestor::en:Deckblatt]=/descendant::en:Abfallschluessel[ancestor::en:VE]))"
			+ ")" + " or (" + "count(/descendant::en:Abfallbezeichnung[ancestor::en:Deckblatt]) > 0 and "
			+ "count(/descendant::en:Abfallbezeichnung[ancestor::en:VE]) > 0 and "
			+ "(not(/descendant::en:Abfallbezeichnung[ancestor::en:Deckblatt]=/descendant::en:Abfallbezeichnung[ancestor::en:VE]))"
			+ ")";

	/**
	 * The same comparison, made between VE and AE.
	 */
	private static final String XPATH_ABFALLART_AE = "("
			+ "count(/descendant::en:Abfallschluessel[ancestor::en:VE]) > 0 and "
			+ "count(/descendant::en:Abfallschluessel[ancestor::en:AE]) > 0 and "
			+ "(not(/descendant::en:Abfallschluessel[ancestor::en:VE]=/descendant::en:Abfallschluessel[ancestor::en:AE]))"
			+ ")" + " or (" + "count(/descendant::en:Abfallbezeichnung[ancestor::en:VE]) > 0 and "
			+ "count(/descendant::en:Abfallbezeichnung[ancestor::en:AE]) > 0 and "
			+ "(not(/descendant::en:Abfallbezeichnung[ancestor::en:VE]=/descendant::en:Abfallbezeichnung[ancestor::en:AE]))"
			+ ")";

	/**
	 * Shares its indicator condition with the Vermerke check, so a document with IndicatorMitBB
	 * false can produce both results.
	 */
	private static final String XPATH_BB = "("
			+ "/descendant::en:IndicatorMitBB[last()]='false' or /descendant::en:IndicatorMitBB[last()]=0" + ") and "
			+ "count(/descendant::en:BB) > 0";

	private static final String XPATH_ANO = "("
			+ "/descendant::en:IndicatorMitBB[last()]='true' or /descendant::en:IndicatorMitBB[last()]=1" + ") and "
			+ "count(/descendant::en:Anordnung) > 0";

	/**
	 * @param ruleDef
	 *            Instanz von <code>RuleDef</code>
	 */
	public RuleImplENSConflictingContent(final RuleDef ruleDef) {
		super(ruleDef);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<RuleResult> execute(BMUDokument bmuDok) throws BMUException {
		List<RuleResult> ruleResultList = new ArrayList<RuleResult>();
		// Example: if only the BB and Anordnung checks fire, they get indexes 1 and 2.
		int index = 1;
		try {
			// Each check reads the document element again through the facade singleton, and the
			// order of these ifs fixes the order of the results.
			if (XPathFassade.getInstance().evalBool(bmuDok.getDocument().getDocumentElement(),
					XPATH_ERZ_VERMERKE)) {
				ruleResultList.add(new RuleResultImpl(this.getRuleDef(), index++,
						"Vermerke des Abfallerzeugers im Deckblatt: nur zulässig, wenn 'IndicatorMitBB' "
								+ "auf true gesetzt ist."));
			}

			if (XPathFassade.getInstance().evalBool(bmuDok.getDocument().getDocumentElement(),
					XPATH_SN_ERZEUGER)) {
				ruleResultList.add(new RuleResultImpl(this.getRuleDef(), index++,
						"'Erzeuger': nur zulässig, wenn der ENS ein EN ist."));
			}

			if (XPathFassade.getInstance().evalBool(bmuDok.getDocument().getDocumentElement(),
					XPATH_EN_SAMMLER)) {
				ruleResultList.add(new RuleResultImpl(this.getRuleDef(), index++,
						"'Sammler': nur zulässig, wenn der ENS ein SN ist."));
			}

			if (XPathFassade.getInstance().evalBool(bmuDok.getDocument().getDocumentElement(),
					XPATH_ABFALLART_DB)) {
				ruleResultList.add(new RuleResultImpl(this.getRuleDef(), index++,
						"Die Angaben zur Abfallart in der VE widersprechen den Angaben im Deckblatt."));
			}

			if (XPathFassade.getInstance().evalBool(bmuDok.getDocument().getDocumentElement(),
					XPATH_ABFALLART_AE)) {
				ruleResultList.add(new RuleResultImpl(this.getRuleDef(), index++,
						"Die Angaben zur Abfallart in der VE widersprechen den Angaben in der AE."));
			}

			if (XPathFassade.getInstance().evalBool(bmuDok.getDocument().getDocumentElement(), XPATH_BB)) {
				ruleResultList.add(new RuleResultImpl(this.getRuleDef(), index++,
						"'BB': nur zulässig, wenn der 'IndicatorMitBB' in der obersten Sicht auf true gesetzt ist."));
			}

			if (XPathFassade.getInstance().evalBool(bmuDok.getDocument().getDocumentElement(), XPATH_ANO)) {
				ruleResultList.add(new RuleResultImpl(this.getRuleDef(), index++,
						"'Anordnung': nur zulässig, wenn der 'IndicatorMitBB' in der obersten Sicht auf false gesetzt ist."));
			}

			return ruleResultList;
		} catch (XPathExpressionException e) {
			// The first XPath error aborts the whole rule and discards the results already
			// collected.
			throw new BMUException("Fehler beim Prüfen", e);
		}
	}

	/**
	 * TECHDOC.
	 * 
	 * @return String TECHDOC
	 */
	public static String getTechDoc() {
		StringBuilder builder = new StringBuilder();
		builder.append("XPath fuer Vermerke des Abfallerzeugers, wenn IndicatorMitBB nicht true ist: ").append(
				XPATH_ERZ_VERMERKE);
		builder.append("\n");
		builder.append("XPath fuer Erzeuger im SN: ").append(XPATH_SN_ERZEUGER);
		builder.append("\n");
		builder.append("XPath fuer Sammler im EN: ").append(XPATH_EN_SAMMLER);
		builder.append("\n");
		builder.append("XPath fuer abweichende Abfallart im Deckblatt: ").append(XPATH_ABFALLART_DB);
		builder.append("\n");
		builder.append("XPath fuer abweichende Abfallart in der AE: ").append(XPATH_ABFALLART_AE);
		builder.append("\n");
		builder.append("XPath fuer BB ohne IndicatorMitBB: ").append(XPATH_BB);
		builder.append("\n");
		builder.append("XPath fuer Anordnung mit IndicatorMitBB: ").append(XPATH_ANO);

		return builder.toString();
	}
}

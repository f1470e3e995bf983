/*
 * Flags the document once when the AktenNummer is shorter than 36 characters and the NachweisNr is
 * either absent or contains the run of X characters. execute evaluates the combined XPath on the
 * document element and returns at most one result with index 1, while getTechDoc returns a German
 * description followed by that XPath.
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

public final class RuleImplEGFAktennummer extends RuleImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * contains and string-length applied to node-sets use the first matching node, and with no
	 * AktenNummer the length is 0. Example: no NachweisNr and a 20-character AktenNummer make the
	 * expression true, which yields one result.
	 */
	private static final String XPATH_AKTENNUMMER = "("
			+ "count(/descendant::lib:NachweisNr)=0"
			+ " or contains(/descendant::lib:NachweisNr, 'XXXXXXXXX')"
			+ ") "
			+ "and string-length(/descendant::en:AktenNummer)<36";

	/**
	 * @param ruleDef
	 *            Instanz von <code>RuleDef</code>
	 */
	public RuleImplEGFAktennummer(final RuleDef ruleDef) {
		super(ruleDef);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<RuleResult> execute(BMUDokument bmuDok) throws BMUException {
		List<RuleResult> ruleResultList = new ArrayList<RuleResult>();

		try {
			if (XPathFassade
					.getInstance()
					.evalBool(bmuDok.getDocument().getDocumentElement(),
							XPATH_AKTENNUMMER)) {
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

		StringBuilder builder = new StringBuilder();

		builder.append("Es wird geprüft, ob das Feld Sonstiges/Aktennumer gefüllt ist, wenn das Feld Nachweisnummer ");
		builder.append		("\u0082EN?XXXXXXXXX\u0091 oder \u0082SN?XXXXXXXXX\u0091 enthält, wobei das '?' ");
		builder.append			("durch den jeweiligen Landeskenner zu ersetzen ist, oder ob eines der beiden Felder ");
		builder.append				("Nachweisnummer oder Sonstiges/Aktennummer gefüllt ist (Mindestlänge 36 Zeichen).");

		// Appending the constant keeps the documented XPath identical to the one execute
		// evaluates.
		builder.append(" XPath für die Prüfung: ").append(XPATH_AKTENNUMMER);
		return builder.toString();
	}
}

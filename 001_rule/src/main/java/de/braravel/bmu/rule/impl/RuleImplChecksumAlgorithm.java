package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class RuleImplChecksumAlgorithm extends RuleImpl {

	private static final long serialVersionUID = 1L;
	private static final String XPATH_METHODE = "/descendant::lib:Methode";

	private static final String TECHDOC = "Es wird geprüft, ob mit den angegebenen Algorithmen "
			+ "in den Elementen 'Dateianhang/Fehlererkennung/Methode' "
			+ "Instanzen der Klasse 'java.security.MessageDigest' erzeugt werden können. "
			+ "Verwendeter XPath: " + XPATH_METHODE;

	/**
	 * @param ruleDef
	 *            Instanz von <code>RuleDef</code>
	 */
	public RuleImplChecksumAlgorithm(final RuleDef ruleDef) {
		super(ruleDef);
	}

	/**
	 * Checks if possible to create or get an instance of a MessageDigest specific
	 * String algoritm.
	 * 
	 * @param algorithm
	 *            algorithm as a String
	 * @return true if it is possible to create an instance of
	 *         <code>MessageDigest</code>, else false.
	 */
	public static boolean isValid(String algorithm) {
		boolean retVal = true;
		try {
			// The returned instance is discarded; only whether the provider lookup throws matters.
			MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<RuleResult> execute(BMUDokument bmuDok) throws BMUException {
		List<RuleResult> ruleResultList = new ArrayList<>();
		// get all methods
		try {
			NodeList nl = XPathFassade.getInstance().evaluateNodeList(
					bmuDok.getDocument(), XPATH_METHODE);
			// iterate over methods
			int index = 1;
			// Each Methode element is checked on its own, so an attachment with several Methode
			// entries can yield several results.
			for (int i = 0; i < nl.getLength(); i++) {
				Node nodeMethode = nl.item(i);
				// get algorithm
				String algorithm = nodeMethode.getTextContent();
				// get attachment id
				String id = XPathFassade
						.getInstance()
						.evaluate(nodeMethode,
								"ancestor::bgs:Dateianhang/@lib:id");
				// get instance and add errors to result list
				if (!isValid(algorithm)) {
					// The index counts findings, not node positions, so it stays 1, 2, 3 even when
					// valid methods sit between invalid ones.
					ruleResultList.add(new RuleResultImpl(this.getRuleDef(),
							index++, id));
				}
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
		return TECHDOC;
	}

}

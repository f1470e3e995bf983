/*
 * Verifies each attachment's stored checksum by recomputing it. Every Dateianhang element with an
 * id attribute is visited in turn. For each one, the first Methode text selects a MessageDigest,
 * the first Binaerdaten text is Base64-decoded and hashed, and the hex digest is compared with the
 * first Pruefsumme. A mismatch, an unknown algorithm or any other failure while processing one
 * attachment adds a result carrying that attachment's id, and processing continues with the next
 * one.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.BMUDokument;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleResult;
import de.braravel.bmu.rule.error.BMUException;
import de.braravel.bmu.rule.schema.Namespace;
import de.braravel.bmu.rule.xpath.XPathFassade;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class RuleImplChecksumAttachment extends RuleImpl {

	private static final long serialVersionUID = 1L;

	private static final Log LOGGER = LogFactory
			.getLog(RuleImplChecksumAttachment.class);

	/**
	 * Matches by local name only, so Dateianhang elements in any namespace are checked, but only
	 * those that have the id attribute.
	 */
	private static final String XPATH_DATEIANHANG = "/descendant::*[local-name()='Dateianhang' and @lib:id]";

	private static final String TECHDOC = "Berechnet die Prüfsumme eines Dateianhangs mit dem in "
			+ "'lib:Fehlererkennung/lib:Methode' angegebenen Algporithmus und vergleicht diese "
			+ "mit dem in 'lib:Fehlererkennung/lib:Pruefsumme' angegebenen Wert. "
			+ "Verwendeter XPath: " + XPATH_DATEIANHANG;

	/**
	 * @param ruleDef
	 *            Instanz von <code>RuleDef</code>
	 */
	public RuleImplChecksumAttachment(final RuleDef ruleDef) {
		super(ruleDef);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<RuleResult> execute(BMUDokument bmuDok) throws BMUException {
		List<RuleResult> ruleResultList = new ArrayList<>();
		try {
			// get all attachments
			NodeList nl = XPathFassade.getInstance().evaluateNodeList(
					bmuDok.getDocument(), XPATH_DATEIANHANG);
			// Incremented only on failures, so result indexes run 1, 2, … over the faulty
			// attachments, not over all attachments.
			int index = 1;
			// iterate over attachments
			for (int i = 0; i < nl.getLength(); i++) {
				Node nodeDateianhang = nl.item(i);
				if (nodeDateianhang instanceof Element) {
					Element elemDateianhang = (Element) nodeDateianhang;
					String id = elemDateianhang.getAttributeNS(
							Namespace.TypenBibliothek.getUri(), "id");
					NodeList nodeListMethod = elemDateianhang
							.getElementsByTagNameNS(
									Namespace.TypenBibliothek.getUri(),
									"Methode");
					// Attachments without a Methode are skipped and produce no result, as are
					// those without Binaerdaten; getElementsByTagNameNS searches all descendants
					// and only item(0) is used.
					if (nodeListMethod.getLength() > 0) {
						// get algorithm
						String algorithm = nodeListMethod.item(0)
								.getTextContent();
						try {
							// get instance
							MessageDigest md = MessageDigest
									.getInstance(algorithm);
							// get content
							NodeList nodeListBinaerdaten = elemDateianhang
									.getElementsByTagNameNS(
											Namespace.TypenBibliothek.getUri(),
											"Binaerdaten");
							if (nodeListBinaerdaten.getLength() > 0) {
								// get content as base64 string
								String binaerDaten = nodeListBinaerdaten
										.item(0).getTextContent();
								// get given checksum
								String pruefsumme = elemDateianhang
										.getElementsByTagNameNS(
												Namespace.TypenBibliothek
														.getUri(), "Pruefsumme")
										.item(0).getTextContent();
								// decode content and retrieve digest
								byte[] decodedBinaerdaten = Base64
										.decodeBase64(binaerDaten);
								byte[] digestData = md.digest(decodedBinaerdaten);
								// Hex.encodeHexString yields lowercase hex, hence the
								// case-insensitive comparison below; a stored checksum in
								// uppercase still matches.
								String digest = Hex.encodeHexString(digestData);

								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("given digest: " + pruefsumme);
									LOGGER.debug("calulated digest: " + digest);
								}
								// compare
								if (!pruefsumme.equalsIgnoreCase(digest)) {
									ruleResultList
											.add(new RuleResultImpl(this
													.getRuleDef(), index++, id));
								}

							}

						} catch (NoSuchAlgorithmException e) {
							// An unknown algorithm name reports this attachment as faulty instead
							// of failing the whole run.
							LOGGER.warn(e.getMessage());
							ruleResultList.add(new RuleResultImpl(this
									.getRuleDef(), index++, id));

						} catch (Exception e) {
							// Any other failure, such as a missing Pruefsumme element, whose
							// item(0) is then null, is logged and reported as a result for this
							// attachment instead of aborting the rule.
							LOGGER.error(
									"Error decoding content of element 'Binaerdaten'",
									e);
							ruleResultList.add(new RuleResultImpl(this
									.getRuleDef(), index++, id));

						}

					}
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

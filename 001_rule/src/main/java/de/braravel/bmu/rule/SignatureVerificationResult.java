package de.braravel.bmu.rule;

import de.braravel.bmu.rule.impl.SignatureVerificationResultImpl;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Date;

/**
 * Bound for JAXB through the adapter, like RuleResult.
 */
@XmlJavaTypeAdapter(SignatureVerificationResultImpl.Adapter.class)
public interface SignatureVerificationResult {
	/**
	 * Mögliche Ergebnisse für die Prüfung der Signatur
	 * UNCHECKED - die Signaturprüfung ist noch nicht ausgeführt worden
	 * VALID - die Signatur ist korrekt
	 * INVALID - die Signatur ist fehlerhaft
	 *
	 */
	public enum VerificationStatus {
		UNCHECKED,
		VALID,
		INVALID
	}

	/**
	 * Die Id der geprüften Signatur
	 */
	public String getSignatureID();

	/**
	 * Das Ergebnis der Signaturprüfung
	 */

	public VerificationStatus getVerificationStatus();
	/**
	 * Setzt das Ergebnis der Signaturprüfung.
	 */
	public void setVerificationStatus(VerificationStatus status);
	/**
	 * Im Erfolgsfall der Subject-DN des im Zertifikat angegebenen/erzeugten Signers
	 */
	public String getSubjectDN();
	/**
	 * Zeitpunkt der Signatur
	 */
	public Date getSigningTime();
	/**
	 * Dient als Grundlage zur Entscheidung, ob die Behörde die aktuelle Signatur als qualifizierte Signatur gemäß eIDAS
	 * akzeptiert.
	 * @return true, wenn qualifiziert, false sonst
	 */
	public boolean isEIDAS();

	/**
	 * Tells whether the given rule definition applies to this signature result.
	 */
	boolean isEnabled(RuleDef ruleDef);

}

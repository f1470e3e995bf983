/*
 * Records one signature of a document: its ID, the signer's subject DN, the signing time, an eIDAS
 * flag, and a verification status. RuleImplSignatureVerification.verifySignatures first asks
 * isEnabled whether a rule covers this signature, then sets the status to VALID or INVALID. JAXB
 * binds the fields, and the nested Adapter maps the SignatureVerificationResult interface onto
 * this class.
 */
package de.braravel.bmu.rule.impl;

import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.SignatureVerificationResult;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.io.Serializable;
import java.util.Date;

/**
 * Ergebnis der Prüfung einer Signatur des Dokuments.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "signatureverificationresult", propOrder = { "_sigId", "_subjectDN", "_signingTime", "_eIDAS", "_status" })
public class SignatureVerificationResultImpl implements SignatureVerificationResult, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * XML-Adapter
	 */
	public static class Adapter extends XmlAdapter<SignatureVerificationResultImpl, SignatureVerificationResult> {

		@Override
		public final SignatureVerificationResult unmarshal(SignatureVerificationResultImpl svrImpl) {
			return svrImpl;
		}

		@Override
		public final SignatureVerificationResultImpl marshal(SignatureVerificationResult svr) {
			return (SignatureVerificationResultImpl) svr;
		}
	}

	@XmlElement(name = "SignatureID")
	private String _sigId;

	@XmlElement(name = "SubjectDN")
	private String _subjectDN;

	@XmlElement(name = "SigningTime")
	private Date _signingTime;

	@XmlElement(name = "EIDAS")
	private boolean _eIDAS;

	// The status stays UNCHECKED until setVerificationStatus is called, including for signatures
	// that no enabled rule covers.
	@XmlElement(name = "Status")
	private VerificationStatus _status = VerificationStatus.UNCHECKED;

	/**
	 * Leerer Konstruktor für JAXB.
	 */
	public SignatureVerificationResultImpl() {
	}

	// The constructor leaves the status at its UNCHECKED default.
	public SignatureVerificationResultImpl(String sigId, String subjectDN, Date signingTime, boolean eIDAS) {
		_sigId = sigId;
		_subjectDN = subjectDN;
		_signingTime = signingTime;
		_eIDAS = eIDAS;
	}

	@Override
	public String getSignatureID() {
		return _sigId;
	}

	@Override
	public VerificationStatus getVerificationStatus() {
		return _status;
	}

	@Override
	public void setVerificationStatus(VerificationStatus status) {
		_status = status;
	}

	@Override
	public String getSubjectDN() {
		return _subjectDN;
	}

	@Override
	public Date getSigningTime() {
		return _signingTime;
	}

	@Override
	public boolean isEIDAS() {
		return _eIDAS;
	}

	/**
	 * A rule applies to this signature when it is enabled and the signing time lies within its key
	 * dates; a signature without a signing time is judged by the enabled flag alone.
	 */
	@Override
	public boolean isEnabled(RuleDef ruleDef) {
		if (!ruleDef.isEnabled()) {
			return false;
		}
		if (_signingTime == null) {
			return true;
		}
		// after and before are strict, so a signing time exactly equal to KeyDate or KeyToDate
		// counts as inside. One millisecond before KeyDate makes getKeyDate().after(...) true and
		// the result false.
		return !ruleDef.getKeyDate().after(_signingTime) && !ruleDef.getKeyToDate().before(_signingTime);
	}

	@Override
	public String toString() {
		// A signature still UNCHECKED prints that status, and a null subject DN or signing time
		// prints as null.
		return _sigId + " (" + _subjectDN + ", " + _signingTime + ", eIDAS: " + _eIDAS + "): " + _status;
	}
}

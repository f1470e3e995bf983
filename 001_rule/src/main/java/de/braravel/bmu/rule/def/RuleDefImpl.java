/*
 * Carries one rule definition from the rule configuration: id, name and version attributes, the
 * document types it applies to, enabled and abort flags, a validity window from KeyDate to
 * KeyToDate, a signature-date flag, its Meldung and a description. JAXB fills the fields directly.
 * The version and both dates pass through XmlBMUVersionAdapter and XmlDateAdapter, and the nested
 * Adapter maps the RuleDef interface onto this class.
 */
package de.braravel.bmu.rule.def;

import de.braravel.bmu.rule.BMUVersion;
import de.braravel.bmu.rule.MeldungTyp;
import de.braravel.bmu.rule.RuleDef;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Date;
import java.util.List;

/**
 * Implementierung von {@link RuleDef}: die Definition einer Regel aus der Regelkonfiguration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ruledef", propOrder = { "_docTypes", "_enabled", "_keyDate", "_keyToDate", "_useSignatureDate",
		"_abbruch", "_meldung", "_beschreibung" })
public class RuleDefImpl implements RuleDef {

	private static final long serialVersionUID = 1L;

	/**
	 * XML-Adapter
	 */
	public static class Adapter extends XmlAdapter<RuleDefImpl, RuleDef> {

		@Override
		public final RuleDef unmarshal(RuleDefImpl ruleDefImpl) {
			return ruleDefImpl;
		}

		@Override
		public final RuleDefImpl marshal(RuleDef ruleDef) {
			// A RuleDef of any other implementation fails here with a ClassCastException.
			return (RuleDefImpl) ruleDef;
		}
	}

	@XmlAttribute(name = "id", required = true)
	private String _id;

	@XmlAttribute(name = "name", required = true)
	private String _name;

	// There is no setter for the version, so only unmarshalling sets it; a definition built with
	// the constructor keeps null.
	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(XmlBMUVersionAdapter.class)
	private BMUVersion _version;

	/** Dokumenttypen, für welche die Regel gilt; null gilt für alle. */
	@XmlElement(name = "DocType")
	private List<String> _docTypes;

	// This is a primitive, so a definition without an Enabled element is disabled.
	@XmlElement(name = "Enabled")
	private boolean _enabled;

	// SignatureVerificationResultImpl.isEnabled uses KeyDate and KeyToDate as an inclusive window
	// around a signing time and calls methods on both. Both must therefore be set for signatures
	// that carry a time.
	@XmlElement(name = "KeyDate", required = true)
	@XmlJavaTypeAdapter(XmlDateAdapter.class)
	private Date _keyDate;

	@XmlElement(name = "KeyToDate", required = true)
	@XmlJavaTypeAdapter(XmlDateAdapter.class)
	private Date _keyToDate;

	// A missing UseSignatureDate or Abbruch element leaves these flags false.
	@XmlElement(name = "UseSignatureDate")
	private boolean _useSignatureDate;

	@XmlElement(name = "Abbruch")
	private boolean _abbruch;

	@XmlElement(name = "Meldung", required = true)
	private MeldungTyp _meldung;

	@XmlElement(name = "Beschreibung")
	private String _beschreibung;

	/**
	 * Leerer Konstruktor für JAXB.
	 */
	public RuleDefImpl() {
	}

	// The argument order differs from the field order: keyToDate and useSignatureDate come last,
	// after beschreibung. Callers must pass the two dates in their own positions. The version is
	// not a parameter.
	public RuleDefImpl(String id, String name, List<String> docTypes, boolean enabled, Date keyDate, boolean abbruch,
			MeldungTyp meldung, String beschreibung, Date keyToDate, boolean useSignatureDate) {
		_id = id;
		_name = name;
		_docTypes = docTypes;
		_enabled = enabled;
		_keyDate = keyDate;
		_abbruch = abbruch;
		_meldung = meldung;
		_beschreibung = beschreibung;
		_keyToDate = keyToDate;
		_useSignatureDate = useSignatureDate;
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public void setId(String id) {
		_id = id;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public void setName(String name) {
		_name = name;
	}

	/**
	 * JAXB leaves the list null when a definition names no DocType, so such a rule applies to all
	 * types.
	 */
	@Override
	public List<String> getDocTypes() {
		return _docTypes;
	}

	@Override
	public void setDocTypes(List<String> docTypes) {
		_docTypes = docTypes;
	}

	@Override
	public boolean isEnabled() {
		return _enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	@Override
	public Date getKeyDate() {
		return _keyDate;
	}

	@Override
	public void setKeyDate(Date keyDate) {
		_keyDate = keyDate;
	}

	@Override
	public boolean isAbbruch() {
		return _abbruch;
	}

	@Override
	public void setAbbruch(boolean abbruch) {
		_abbruch = abbruch;
	}

	@Override
	public MeldungTyp getMeldung() {
		return _meldung;
	}

	@Override
	public void setMeldung(MeldungTyp meldung) {
		_meldung = meldung;
	}

	@Override
	public BMUVersion getVersion() {
		return _version;
	}

	@Override
	public String getBeschreibung() {
		return _beschreibung;
	}

	@Override
	public void setBeschreibung(String beschreibung) {
		_beschreibung = beschreibung;
	}

	@Override
	public Date getKeyToDate() {
		return _keyToDate;
	}

	@Override
	public void setKeyToDate(Date keyToDate) {
		_keyToDate = keyToDate;
	}

	@Override
	public boolean getUseSignatureDate() {
		return _useSignatureDate;
	}

	@Override
	public void setUseSignatureDate(boolean useSignatureDate) {
		_useSignatureDate = useSignatureDate;
	}

	@Override
	public String toString() {
		// For example, id "R1" and name "Basis" give "R1 (Basis)".
		return _id + " (" + _name + ")";
	}
}

/*
 * Root element RuleSetDef of a rule configuration, bound by JAXB through its fields. It holds id,
 * name and version attributes, then two required reference definitions used for results without
 * and with errors, then the RuleDef list, in that element order.
 */
package de.braravel.bmu.rule.def;

import de.braravel.bmu.rule.BMUVersion;
import de.braravel.bmu.rule.RuleDef;
import de.braravel.bmu.rule.RuleSetDef;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementierung von {@link RuleSetDef}: Wurzelelement einer Regelkonfiguration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rulesetdef", propOrder = { "_ruleDefRefOK", "_ruleDefRefError", "_ruleList" })
@XmlRootElement(name = "RuleSetDef")
public class RuleSetDefImpl implements RuleSetDef {

	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "id", required = true)
	private String _id;

	@XmlAttribute(name = "name")
	private String _name;

	// There is no setter, so only unmarshalling fills the version.
	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(XmlBMUVersionAdapter.class)
	private BMUVersion _version;

	/** Bezugsmeldung ohne Fehler */
	@XmlElement(name = "RuleDefRefOK", required = true)
	private RuleDef _ruleDefRefOK;

	/** Bezugsmeldung mit Fehlern */
	@XmlElement(name = "RuleDefRefError", required = true)
	private RuleDef _ruleDefRefError;

	// The list starts empty, so a configuration without RuleDef elements yields an empty list
	// rather than null. Keep it non-null, because toString calls size on it.
	@XmlElement(name = "RuleDef")
	private List<RuleDef> _ruleList = new ArrayList<RuleDef>();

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

	@Override
	public RuleDef getRuleDefRefOK() {
		return _ruleDefRefOK;
	}

	@Override
	public void setRuleDefRefOK(RuleDef ruleDefRefOK) {
		_ruleDefRefOK = ruleDefRefOK;
	}

	@Override
	public RuleDef getRuleDefRefError() {
		return _ruleDefRefError;
	}

	@Override
	public void setRuleDefRefError(RuleDef ruleDefRefError) {
		_ruleDefRefError = ruleDefRefError;
	}

	@Override
	public List<RuleDef> getRuleList() {
		// This returns the field itself, so changes made to the returned list change this rule
		// set.
		return _ruleList;
	}

	@Override
	public void setRuleList(List<RuleDef> ruleList) {
		_ruleList = ruleList;
	}

	@Override
	public BMUVersion getVersion() {
		return _version;
	}

	@Override
	public String toString() {
		// For example, id "R1", name "Basis" and two rule definitions give "R1 (Basis), 2 Regeln".
		return _id + " (" + _name + "), " + _ruleList.size() + " Regeln";
	}
}

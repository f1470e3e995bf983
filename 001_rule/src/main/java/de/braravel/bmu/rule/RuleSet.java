package de.braravel.bmu.rule;

import de.braravel.bmu.rule.error.BMUException;

import java.util.List;

/**
 * Ein RuleSet enthält eine Folge von Regeln, die auf einem BMUDokument ausgeführt werden können.
 * 
 * Die enthaltenen Rules können mit {@link #getRuleList()} erfragt werden.
 * 
 * Ein RuleSet auf einem BMUDokument wird mit {@link #execute(BMUDokument)} ausgeführt.
 * Das Ergebnis kann {@link RuleSetResult} erfragt werden.   
 * 
 */
public interface RuleSet {
	
	public RuleSetResult execute(BMUDokument hoheitlichesDokument) throws BMUException;

	/**
	 * The flag decides whether the fachliche rules run in addition to the other checks.
	 */
	public RuleSetResult execute(BMUDokument bmuDokument, boolean executeFachlicheRegeln)
			throws BMUException;

	/**
	 * Liefert die Bezug-RuleDef für den Fehlerfall.
	 */
	public RuleDef getRuleDefBezugError();

	public RuleDef getRuleDefBezugNoError();

	/**
	 * Returns the rule whose definition has the given ID.
	 */
	public Rule getRuleById(String ruleId);
	
	public List<Rule> getRuleList();

	@Deprecated
	public Rule getRuleByName(String ruleName);

}

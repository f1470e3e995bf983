/*
 * Describes a rule set as read and written by the factory: id, name, the ordered rule definitions,
 * the two reference definitions for the OK and error outcomes, and a version.
 */
package de.braravel.bmu.rule;

import java.io.Serializable;
import java.util.List;

public interface RuleSetDef extends Serializable {

	public String getId();

	public void setId(String id);

	public String getName();

	public void setName(String name);

	public RuleDef getRuleDefRefOK();

	public void setRuleDefRefOK(RuleDef ruleDefRefOK);

	public RuleDef getRuleDefRefError();

	public void setRuleDefRefError(RuleDef ruleDefRefError);

	public List<RuleDef> getRuleList();

	public void setRuleList(List<RuleDef> ruleList);

    BMUVersion getVersion();
}

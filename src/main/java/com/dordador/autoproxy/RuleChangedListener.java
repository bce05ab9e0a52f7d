/*
 * Callbacks reporting rule removal by id, Rule or list, and addition.
 */
package com.dordador.autoproxy;

public interface RuleChangedListener {

	public abstract void removeAllRules(RuleList rules);

	public abstract void removeRule(long ruleId);

	public abstract void removeRule(Rule rule);

	public abstract void addRule(Rule rule);

}

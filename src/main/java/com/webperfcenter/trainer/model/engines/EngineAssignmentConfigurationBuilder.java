/*
 * Gathers rules in the order they are given and adds the disable-all marker at build time.
 */
package com.webperfcenter.trainer.model.engines;

import java.util.ArrayList;
import java.util.List;

/** Collects the rules that the engine selection widgets give, then makes the configuration. */
public class EngineAssignmentConfigurationBuilder {

	public void addRule(EngineAssignmentRule rule) {
		_rules.add(rule);
	}

	public void setLocalEngineEnabled(boolean enabled) {
		// Each call adds another rule; the simulator applies rules in order, so the last local
		// rule wins.
		_rules.add(new LocalEngineAssignmentRule(enabled));
	}

	/** With true, engines that no rule names are left out. */
	public void setDisableOtherEngines(boolean disable) {
		_disable_others = disable;
	}

	public EngineAssignmentConfiguration build() {
		List<EngineAssignmentRule> rules = new ArrayList<EngineAssignmentRule>();
		if (_disable_others)
			rules.add(DisableAllRule.INSTANCE);
		rules.addAll(_rules);
		return new EngineAssignmentConfiguration(rules);
	}

	private final List<EngineAssignmentRule> _rules = new ArrayList<EngineAssignmentRule>();
	private boolean _disable_others;
}

/*
 * Serializable ordered list of rules kept with a load profile; the rules are copied in and only
 * exposed read-only.
 */
package com.webperfcenter.trainer.model.engines;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The engines a load profile runs on, as rules applied to the engines known when the test
 * starts. No rules: the engines enabled at that time.
 */
public class EngineAssignmentConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	public EngineAssignmentConfiguration() {
		this(Collections.<EngineAssignmentRule>emptyList());
	}

	EngineAssignmentConfiguration(List<EngineAssignmentRule> rules) {
		// Package-private, so outside code gets rules in through the builder, which puts
		// DisableAllRule first when asked.
		_rules = new ArrayList<EngineAssignmentRule>(rules);
	}

	public List<EngineAssignmentRule> getRules() {
		return Collections.unmodifiableList(_rules);
	}

	/** True when the local engine is the only one the rules leave in use. */
	public boolean usesOnlyLocalEngine() {
		// A throwaway simulation with no profile, so the answer also depends on the engines
		// configured now. With no rules, the local engine enabled and one remote engine enabled,
		// the total is 2 and the answer is false.
		EngineAssignmentSimulator simulator = new EngineAssignmentSimulator(null);
		simulator.configure(this);
		return simulator.getTotalEngines() == 1 && simulator.isLocalEngineUsed();
	}

	private final List<EngineAssignmentRule> _rules;
}

/*
 * Runs an assignment's rules against the current engines and cloud accounts and records the
 * outcome in maps the subclasses read: which engines end enabled, how many cloud engines each
 * account must launch, and how many of those use Elastic IPs. configure must run before any
 * getter. Each configure clears the enabled map and residual list but not the launch counts, cloud
 * total or configuration flag, so a second configure adds to the first.
 */
package com.webperfcenter.trainer.model.engines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudDatacenter;
import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.RemoteEngineConfiguration;
import com.webperfcenter.trainer.model.LoadProfile;

/**
 * Works out what an engine assignment would do with the engines and cloud accounts known now,
 * without changing anything: which engines are used, how many cloud engines must be launched
 * (and which engines no rule names), and whether something must still be configured.
 */
public class EngineAssignmentSimulator {

	/**
	 * The profile is kept only for getProfile; configure never reads it, so null works for a plain
	 * simulation.
	 */
	public EngineAssignmentSimulator(LoadProfile profile) {
		_profile = profile;
	}

	public void configure(EngineAssignmentConfiguration config) {
		List<EngineAssignmentRule> rules = config.getRules();
		// Presence alone counts, wherever the rule sits in the list.
		boolean disable_others = rules.contains(DisableAllRule.INSTANCE);
		_enabled.clear();
		// Starts from every known non-cloud engine at its current state, or disabled for all when
		// the marker is present; cloud engines are counted through the cloud rules instead.
		for (EngineConfiguration engine : EngineConfigurationManager.INSTANCE.getConfigurations()) {
			if (engine instanceof CloudEngineConfiguration)
				continue;
			_enabled.put(engine, !disable_others && engine.isEnabled());
		}
		// The local engine is added with the same default when the manager's list lacks it.
		if (!_enabled.containsKey(LocalEngineConfiguration.INSTANCE))
			_enabled.put(LocalEngineConfiguration.INSTANCE, !disable_others && LocalEngineConfiguration.INSTANCE.isEnabled());
		// Accounts are read once and shared by all cloud rules.
		List<CloudAccountConfiguration> accounts = CloudAccountConfiguration.readConfigurations();
		List<EngineConfiguration> named = new ArrayList<EngineConfiguration>();
		// Rules apply in order, so a later rule for the same engine overrides an earlier one.
		for (EngineAssignmentRule rule : rules) {
			if (rule instanceof LocalEngineAssignmentRule) {
				_enabled.put(LocalEngineConfiguration.INSTANCE, ((LocalEngineAssignmentRule) rule).getEnabled());
				named.add(LocalEngineConfiguration.INSTANCE);
			} else if (rule instanceof ManualEngineRule) {
				ManualEngineRule manual = (ManualEngineRule) rule;
				// An unknown address changes nothing when the rule is disabled; when enabled it
				// marks the assignment as needing configuration.
				RemoteEngineConfiguration engine = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration(manual.getAddress());
				if (engine != null) {
					_enabled.put(engine, manual.getEnabled());
					named.add(engine);
				} else if (manual.getEnabled())
					_further_configuration_required = true;
			} else if (rule instanceof CloudEngineAssignmentRule)
				configureCloud((CloudEngineAssignmentRule) rule, accounts);
		}
		// Residual engines are those no rule named; with the marker there are none, since every
		// unnamed engine was disabled.
		_residual_engines.clear();
		if (!disable_others)
			for (EngineConfiguration engine : _enabled.keySet())
				if (!named.contains(engine))
					_residual_engines.add(engine);
	}

	private void configureCloud(CloudEngineAssignmentRule rule, List<CloudAccountConfiguration> accounts) {
		// Disabled rules and counts of zero or less request nothing, not even an account lookup.
		if (!rule.getEnabled() || rule.getNumberEngines() <= 0)
			return;
		// A datacenter with no account sets the flag and adds no engines to any count.
		CloudAccountConfiguration account = findAccount(rule.getDatacenter(), accounts);
		if (account == null) {
			_further_configuration_required = true;
			return;
		}
		// Engines registered for the account that have not finished running count toward the
		// wanted number.
		int running = 0;
		for (CloudEngineConfiguration engine : EngineConfigurationManager.INSTANCE.getCloudEngineManager().getRegisteredConfigurations(account))
			if (!engine.isFinishedRunning())
				running++;
		int wanted = rule.getNumberEngines();
		// Example: 5 wanted with 2 running gives 3 to launch; 5 wanted with 7 running gives 0,
		// never negative. The total counts all 5 either way.
		int launch = Math.max(0, wanted - running);
		_cloud_engines += wanted;
		if (launch > 0) {
			// Rules on the same account add up: 3 and 2 give 5 launches.
			_launches.merge(account, launch, Integer::sum);
			// Only newly launched engines are counted for Elastic IPs, not those already running.
			if (rule.getUseElasticIp())
				_elastic_ips.merge(account, launch, Integer::sum);
		}
	}

	/**
	 * Returns the first account whose datacenter equals the rule's, so later accounts for the same
	 * datacenter are never used; null when none matches.
	 */
	private static CloudAccountConfiguration findAccount(CloudDatacenter datacenter, List<CloudAccountConfiguration> accounts) {
		for (CloudAccountConfiguration account : accounts)
			if (datacenter.equals(account.getDatacenter()))
				return account;
		return null;
	}

	/** The engines the test would run on: local, remote and cloud. */
	public int getTotalEngines() {
		// Cloud engines are counted as wanted, not as launched, plus every map entry set to true.
		int engines = _cloud_engines;
		for (boolean enabled : _enabled.values())
			if (enabled)
				engines++;
		return engines;
	}

	boolean isLocalEngineUsed() {
		// False both when the local engine is disabled and when it is absent from the map;
		// Boolean.TRUE.equals avoids unboxing a null.
		return Boolean.TRUE.equals(_enabled.get(LocalEngineConfiguration.INSTANCE));
	}

	/** The cloud engines that must be launched. */
	public int getNewCloudEngines() {
		// Sum over accounts, leaving out engines already running.
		int engines = 0;
		for (int launch : _launches.values())
			engines += launch;
		return engines;
	}

	/** The engines no rule names, which keep the state they have when the test starts. */
	public List<EngineConfiguration> getResidualEngines() {
		// A copy, so callers cannot change the recorded result.
		return new ArrayList<EngineConfiguration>(_residual_engines);
	}

	/** True when a rule names an engine or datacenter that is not configured. */
	public boolean isFurtherConfigurationRequired() {
		return _further_configuration_required;
	}

	/** For each cloud account, the engines to launch with Elastic IP addresses. */
	public Map<CloudAccountConfiguration, Integer> getElasticIpEngineCountsByAccount() {
		// Only accounts with at least one new engine on an Elastic IP rule appear.
		return new HashMap<CloudAccountConfiguration, Integer>(_elastic_ips);
	}

	/** The engines to enable (true) or disable (false). */
	Map<EngineConfiguration, Boolean> getEngineStates() {
		// The live map, not a copy; the applicator reads it to enable and disable engines.
		return _enabled;
	}

	/** For each cloud account, the engines to launch. */
	Map<CloudAccountConfiguration, Integer> getCloudLaunches() {
		// Also the live map, with each account's count summed over its rules.
		return _launches;
	}

	LoadProfile getProfile() {
		return _profile;
	}

	List<CloudAccountConfiguration> getCloudAccounts() {
		// Accounts with something to launch, in the order they were first met.
		return new ArrayList<CloudAccountConfiguration>(_launches.keySet());
	}

	private final LoadProfile _profile;
	/**
	 * Insertion order: the manager's engines first, then the local engine if it was missing.
	 */
	private final Map<EngineConfiguration, Boolean> _enabled = new LinkedHashMap<EngineConfiguration, Boolean>();
	private final Map<CloudAccountConfiguration, Integer> _launches = new LinkedHashMap<CloudAccountConfiguration, Integer>();
	private final Map<CloudAccountConfiguration, Integer> _elastic_ips = new LinkedHashMap<CloudAccountConfiguration, Integer>();
	/**
	 * Sum of wanted counts over enabled cloud rules that found an account.
	 */
	private int _cloud_engines;
	private final List<EngineConfiguration> _residual_engines = new ArrayList<EngineConfiguration>();
	private boolean _further_configuration_required;
}

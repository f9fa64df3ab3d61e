/*
 * Keeps an editable list of load engines and their check states, starting from saved assignment
 * rules and from the engines EngineConfigurationManager currently holds, and writes it back as
 * rules through configure. The constructor reads the rules first: manual remote rules become
 * address-sorted assignments and a local rule becomes a pending local state. It then subscribes a
 * listener, wrapped by AsyncProxy with the workbench display, and registers every current
 * configuration. Checking or unchecking an engine also enables or disables its live configuration
 * at once, and records the state it had first so that cancelChangesToActiveEngineConfigurations
 * can put it back. dispose removes the listener.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.ConfigurationEnableTask;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.RemoteEngineConfiguration;
import com.webperfcenter.trainer.model.engines.DisableAllRule;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.trainer.model.engines.EngineAssignmentRule;
import com.webperfcenter.trainer.model.engines.LocalEngineAssignmentRule;
import com.webperfcenter.trainer.model.engines.ManualEngineRule;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.swt.async.AsyncProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.ui.PlatformUI;

class ManualEngineSelectionModel2 extends AbstractManualEngineModel {
	
	/**
	 * With no rules, _disable_unknown_engines is false, so every known engine takes its checked
	 * state from its current live enabled state.
	 */
	public static ManualEngineSelectionModel2 createForActiveEngines() {
		return new ManualEngineSelectionModel2(Collections.<EngineAssignmentRule>emptyList());
	}
	
	public static ManualEngineSelectionModel2 createForSavedConfiguration(EngineAssignmentConfiguration config) {
		return new ManualEngineSelectionModel2(config.getRules());
	}
	
	private ManualEngineSelectionModel2(List<EngineAssignmentRule> rules) {
		// A DisableAllRule switches the model to "only the listed engines" mode, which also stops
		// live enablement from overriding saved states below.
		_disable_unknown_engines = rules.contains(DisableAllRule.INSTANCE);
		// Null means no override, so the local engine keeps whatever state registration gives it.
		Boolean local_engine_specific_state = null;
		if (_disable_unknown_engines) {
			// With DisableAllRule the local engine starts disabled,
			// unless a local engine rule below says otherwise.
			local_engine_specific_state = Boolean.FALSE;
		}
		for (EngineAssignmentRule rule : rules) {
			if (rule instanceof ManualEngineRule) {
				ManualEngineRule mer = (ManualEngineRule)rule;
				// Saved remote engines get an assignment even when no such engine is configured
				// now; it stays without a configuration, so isMissing is true, until
				// registerEngine supplies one.
				RemoteEngineAssignment assignment = _engine_map.getAssignment(mer.getAddress(), true); 
				assignment.setEnabled(mer.getEnabled());
				// The set is ordered by address comparison, so a second rule for the same address
				// adds no second row.
				_remote_engines.add(assignment);
			}
			else if (rule instanceof LocalEngineAssignmentRule) {
				LocalEngineAssignmentRule lear = (LocalEngineAssignmentRule)rule;
				// If several local rules exist, the last one in the list wins.
				local_engine_specific_state = lear.getEnabled();
			}
		}
		_listener = AsyncProxy.createAsyncProxy(PlatformUI.getWorkbench().getDisplay(),
		new EngineActivationListener() {
			@Override
			public void engineConfigurationRemoved(EngineConfiguration config) {
				// Only remote engines react to removal; the local engine and unknown configuration
				// types are ignored here.
				SingleEngineAssignmentSelection assignment = getEngineAssignment(config);
				if (assignment instanceof RemoteEngineAssignment) {
					RemoteEngineAssignment rea = (RemoteEngineAssignment)assignment;
					// An enabled engine keeps its row, now shown as missing, so its saved rule is
					// still written; a disabled one is dropped entirely.
					rea.setConfiguration(null);
					if (!rea.getEnabled()) {
						removeConfiguration(rea);
					}
					fireModelChanged();
				}
			}
			@Override
			public void engineConfigurationAdded(EngineConfiguration config) {
				// Passing false keeps the assignment's existing check state instead of copying the
				// new engine's live state.
				registerEngine(config, false);
				fireModelChanged();
			}

			@Override
			public void engineActivationStateChanged(
					EngineConfiguration config) {
			}

			@Override
			public void engineForcablyDisabled(EngineConfiguration config,
					EngineMetricSetDefinition trainer_df, Exception cause) {
			}

			@Override
			public void engineConfigurationStateChanged(
					CloudEngineConfiguration config) {
			}

			@Override
			public void engineConfigurationStateChangeFailed(
					CloudEngineConfiguration config, Exception cause) {
			}

			@Override
			public void engineAutoActivationFailed(EngineConfiguration config, Exception e) {
				SingleEngineAssignmentSelection assignment = getEngineAssignment(config);
				if (assignment == null) {
					return;
				}
				// The engine is unchecked so the table matches an engine that could not be
				// started.
				assignment.setEnabled(false);
				fireModelChanged();
			}
		}, EngineActivationListener.class);
		// The listener is added before the loop so an engine added meanwhile is not missed;
		// registering it twice only reuses the same assignment by address.
		EngineConfigurationManager.INSTANCE.addListener(_listener);
		for (EngineConfiguration ec : EngineConfigurationManager.INSTANCE.getConfigurations()) {
			// Sync runs only without DisableAllRule; with it, states read from the saved rules
			// stay as they were.
			registerEngine(ec, !_disable_unknown_engines);
		}
		if (local_engine_specific_state != null) {
			// Applied after registration so the local engine's live state, synced above, does not
			// overwrite the saved local rule.
			_local_engine.setEnabled(local_engine_specific_state);
		}
	}
	
	@Override
	public void dispose() {
		EngineConfigurationManager.INSTANCE.removeListener(_listener);
		super.dispose();
	}
	
	/**
	 * Looks up without creating, so an unknown remote address gives null, as does any other
	 * configuration type.
	 */
	SingleEngineAssignmentSelection getEngineAssignment(EngineConfiguration ec) {
		if (ec instanceof LocalEngineConfiguration) {
			return _local_engine;
		}
		else if (ec instanceof RemoteEngineConfiguration) {
			RemoteEngineConfiguration rec = (RemoteEngineConfiguration)ec;
			return _engine_map.getAssignment(rec.getAddress(), false);
		}
		else {
			return null;
		}
	}
	
	@Override
	public void addEngines(EngineConfiguration[] configs, boolean state) {
		for (EngineConfiguration ec : configs) {
			SingleEngineAssignmentSelection selection = registerEngine(ec, false);
			if (selection != null) {
				selection.setEnabled(state);
			}
		}
		fireModelChanged();
	}
	
	/**
	 * Returns the assignment for the configuration, creating and listing remote ones by address
	 * and attaching the configuration, or null for other types; sync_enabled copies the live
	 * enabled state onto the check state.
	 */
	SingleEngineAssignmentSelection registerEngine(EngineConfiguration ec, boolean sync_enabled) {
		SingleEngineAssignmentSelection assignment;
		if (ec instanceof LocalEngineConfiguration) {
			assignment = _local_engine;
		}
		else if (ec instanceof RemoteEngineConfiguration) {
			RemoteEngineConfiguration rec = (RemoteEngineConfiguration)ec;
			RemoteEngineAssignment rea = _engine_map.getAssignment(rec.getAddress(), true);
			rea.setConfiguration(rec);
			// contains uses the address comparator, so an engine re-added with an equal address is
			// not listed twice.
			if (!_remote_engines.contains(rea)) {
				_remote_engines.add(rea);
			}
			assignment = rea;
		}
		else {
			return null;
		}
		if (sync_enabled) {
			assignment.setEnabled(ec.isEnabled());
		}
		return assignment;
	}
	
	@Override
	public List<SingleEngineAssignmentSelection> getAllEngines() {
		// Remote engines come in address order with the local engine always last; capacity covers
		// all of them plus one.
		List<SingleEngineAssignmentSelection> all = new ArrayList<SingleEngineAssignmentSelection>(_remote_engines.size()+1);
		all.addAll(_remote_engines);
		all.add(_local_engine);
		return all;
	}
	
	@Override
	public List<SingleEngineAssignmentSelection> getEnabledEngines() {
		List<SingleEngineAssignmentSelection> all = new ArrayList<SingleEngineAssignmentSelection>(_remote_engines.size()+1);
		for (RemoteEngineAssignment assignment : _remote_engines) {
			if (assignment.getEnabled()) {
				all.add(assignment);
			}
		}
		if (_local_engine.getEnabled()) {
			all.add(_local_engine);
		}
		return all;
	}
	
	@Override
	public void updateEngineCheckState(SingleEngineAssignmentSelection selection, boolean checked)
	{
		// The model state changes first; a remote assignment without configuration stops here, so
		// only its row changes.
		super.updateEngineCheckState(selection, checked);
		EngineConfiguration config = selection.getConfiguration();
		if (config == null) { return; }
		// Only the first state seen per configuration is kept, so toggling twice still restores
		// the state from before any edit.
		registerPreExistantState(config, config.isEnabled());
		if (checked) {
			ConfigurationEnableTask task = new ConfigurationEnableTask(config);
			// Failure notification is requested here, unlike in cancel; engineAutoActivationFailed
			// above unchecks the engine when such a notice reaches this model.
			task.setNotifyAutomaticEnableListenersOnFailure(true);
			EngineConfigurationManager.INSTANCE.submitEngineTask(task);
		}
		else {
			config.disable();
		}
	}
	
	private void registerPreExistantState(EngineConfiguration config, boolean oldstate) {
		if (!_preexistant_enablement_states.containsKey(config))
		{
			_preexistant_enablement_states.put(config, oldstate);
		}
	}
	
	public boolean getDisableUnknownEngines()
	{
		return _disable_unknown_engines;
	}
	public void setDisableUnknownEngines(boolean disable)
	{
		_disable_unknown_engines = disable;
	}
	/**
	 * Puts every touched configuration back to its recorded state, without failure notification;
	 * the recorded states stay in the map.
	 */
	public void cancelChangesToActiveEngineConfigurations()
	{
		for (Map.Entry<EngineConfiguration, Boolean> me : _preexistant_enablement_states.entrySet())
		{
			EngineConfiguration ec = me.getKey();
			boolean enabled = me.getValue();
			if (enabled) {
				ConfigurationEnableTask task = new ConfigurationEnableTask(ec);
				task.setNotifyAutomaticEnableListenersOnFailure(false);
				EngineConfigurationManager.INSTANCE.submitEngineTask(task);
			}
			else {
				ec.disable();
			}
		}
	}
	
	@Override
	public void configure(EngineAssignmentConfigurationBuilder builder) {
		for (SingleEngineAssignmentSelection engine : getAllEngines()) {
			// In "only listed engines" mode every engine writes a rule; otherwise only those whose
			// check state differs from the live state, e.g. a checked engine that is live-enabled
			// writes nothing.
			if (_disable_unknown_engines || engine.isDifferentFromActiveConfiguration()) {
				engine.configure(builder);
			}
		}
		builder.setDisableOtherEngines(_disable_unknown_engines);
	}
	
	/**
	 * Drops the assignment from both the address map and the sorted list so neither keeps a stale
	 * row.
	 */
	void removeConfiguration(RemoteEngineAssignment assignment) {
		_engine_map.removeAssignment(assignment);
		_remote_engines.remove(assignment);
	}
	
	/**
	 * Sorted by address, which sets the row order of getAllEngines and decides which assignments
	 * count as the same.
	 */
	private final Set<RemoteEngineAssignment> _remote_engines = new TreeSet<RemoteEngineAssignment>(
		RemoteEngineAssignment.addressComparator()
	);
	/**
	 * Live enabled state of each configuration before this model first changed it.
	 */
	private final Map<EngineConfiguration, Boolean> _preexistant_enablement_states = new HashMap<>();
	private final ManualEngineMap _engine_map = new ManualEngineMap();
	private final LocalEngineAssignment _local_engine = new LocalEngineAssignment();
	private final EngineActivationListener _listener;
	
	private boolean _disable_unknown_engines;
}

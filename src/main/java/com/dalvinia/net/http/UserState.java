/*
 * Holds one virtual user's variables and their snapshots under the object's lock, alongside the
 * dataset provider and the listeners. The setters change both maps together and copy the listener
 * list while locked. They call the listeners only after releasing the lock, so a listener may read
 * the state or add and remove listeners without deadlock or concurrent modification.
 */
package com.dalvinia.net.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.webperfcenter.param.ParameterProvider;

/**
 * The state of one virtual user during a replay: its user variables (name to bytes), which
 * extractors set and data sources read, and the provider of its dataset values.
 */
public class UserState {

	/** The value of the variable, or null when it is not set. */
	public synchronized byte[] getVariable(String name) {
		return _variables.get(name);
	}

	public void setVariable(String name, byte[] value) {
		List<UserStateListener> listeners;
		synchronized (this) {
			// A null value is stored as a set variable: getVariable returns null as if the name
			// were unset, but the name stays listed and clearVariable will remove it.
			_variables.put(name, value);
			// The snapshot records where the calling thread stood in the replay at the moment of
			// the set, as read from ReplayVariableTraceContext.
			_snapshots.put(name, VariableSnapshot.from(value, ReplayVariableTraceContext.current()));
			listeners = new ArrayList<UserStateListener>(_listeners);
		}
		for (UserStateListener listener : listeners)
			listener.variableChanged(name, value);
	}

	public void clearVariable(String name) {
		List<UserStateListener> listeners;
		synchronized (this) {
			// Clearing a name that isn't set changes nothing and notifies no one.
			if (!_variables.containsKey(name))
				return;
			_variables.remove(name);
			_snapshots.remove(name);
			listeners = new ArrayList<UserStateListener>(_listeners);
		}
		for (UserStateListener listener : listeners)
			listener.variableCleared(name);
	}

	/** The names of the variables set, in the order they were first set; a copy. */
	public synchronized Set<String> getUserVariableNames() {
		return new LinkedHashSet<String>(_variables.keySet());
	}

	/** What each variable holds now, by name. */
	public synchronized Map<String, VariableSnapshot> snapshotVariables() {
		Map<String, VariableSnapshot> snapshot = new LinkedHashMap<String, VariableSnapshot>();
		// Follows _variables, so the result keeps first-set order; setting a name again updates
		// its entry in place without moving it.
		for (Map.Entry<String, byte[]> e : _variables.entrySet())
			snapshot.put(e.getKey(), _snapshots.get(e.getKey()));
		return snapshot;
	}

	public synchronized ParameterProvider getParameterProvider() {
		return _parameter_provider;
	}

	public synchronized void setParameterProvider(ParameterProvider provider) {
		_parameter_provider = provider;
	}

	public synchronized void addListener(UserStateListener listener) {
		_listeners.add(listener);
	}

	public synchronized void removeListener(UserStateListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * Insertion-ordered. This map and _snapshots always hold the same keys, because both change
	 * within one lock.
	 */
	private final Map<String, byte[]> _variables = new LinkedHashMap<String, byte[]>();
	private final Map<String, VariableSnapshot> _snapshots = new LinkedHashMap<String, VariableSnapshot>();
	private final List<UserStateListener> _listeners = new ArrayList<UserStateListener>();
	private ParameterProvider _parameter_provider;
}

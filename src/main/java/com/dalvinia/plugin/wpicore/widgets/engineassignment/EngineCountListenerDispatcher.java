/*
 * Fans a single engine selection change out to every registered listener, in registration order. A
 * listener that throws a runtime exception is logged and skipped, so the remaining listeners are
 * still notified. An optional name replaces the default toString, which helps identify the
 * dispatcher in log output.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;

public class EngineCountListenerDispatcher 
implements EngineSelectionListener 
{

	@Override
	public void engineSelectionChanged() {
		for (EngineSelectionListener listener : _listeners) {
			// A failing listener must not keep the others from being notified
			try {
				listener.engineSelectionChanged();
			}
			catch (RuntimeException re) {
				Debug.log.out("EngineCountListenerDispatcher.engineSelectionChanged() -", re);
			}
		}
	}
	
	public void addListener(EngineSelectionListener listener) {
		// Null and the dispatcher itself are rejected; registering itself would make each
		// notification call back into itself without end.
		if (listener == null) throw new NullPointerException("listener");
		if (listener == this) throw new IllegalArgumentException();
		_listeners = ArrayUtils.addTo(_listeners, listener);
	}
	
	public void removeListener(EngineSelectionListener listener) {
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		// Falls back to the default Object text when no name has been set.
		if (_name != null) {
			return _name;
		} else {
			return super.toString();
		}
	}

	private String _name;
	private EngineSelectionListener[] _listeners = new EngineSelectionListener[0];

}

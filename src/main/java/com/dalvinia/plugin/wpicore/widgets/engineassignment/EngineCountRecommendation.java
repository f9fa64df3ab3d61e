/*
 * Holds the recommended number of load engines and notifies registered listeners through a
 * dispatcher when it changes. Listeners receive the generic selection-changed callback and read
 * the new value with getRecommendedLoadEngines.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.dalvinia.util.ListenerManager;

public class EngineCountRecommendation 
	implements ListenerManager<EngineSelectionListener>
{

	public int getRecommendedLoadEngines() {
		return _recommended_engines;
	}
	
	public void setRecommendedEngines(int engines) {
		// Setting the current value again fires nothing. The initial value is 0, so setting 0 on a
		// fresh instance stays silent.
		if (engines == _recommended_engines) return;
		_recommended_engines = engines;
		fireEngineRecommendationChanged();
	}

	@Override
	public void addListener(EngineSelectionListener listener) {
		_dispatcher.addListener(listener);
	}

	@Override
	public void removeListener(EngineSelectionListener listener) {
		_dispatcher.removeListener(listener);
	}
	
	protected void fireEngineRecommendationChanged() {
		_dispatcher.engineSelectionChanged();
	}

	private final EngineCountListenerDispatcher _dispatcher = new EngineCountListenerDispatcher();
	private int _recommended_engines;
}

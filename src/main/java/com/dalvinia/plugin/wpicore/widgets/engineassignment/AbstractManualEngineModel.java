/*
 * Gives manual engine selection models their listener list and change notification. Subclasses
 * call fireModelChanged after changing state, and each registered listener receives
 * modelBackgroundChanged.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;

abstract class AbstractManualEngineModel implements IManualEngineSelectionModel {

	/**
	 * A RuntimeException from one listener is logged and skipped so the remaining listeners still
	 * get the event.
	 */
	protected void fireModelChanged() {
        for (ModelChangedListener mcl : _listeners)
        		try {
        			mcl.modelBackgroundChanged(this);
        		}
        		catch (RuntimeException re) {
        			Debug.log.out("AbstractManualEngineModel.fireModelChanged - error in listener", re);
        		}
	}
	
	@Override
	public void addListener(ModelChangedListener listener) {
		if (listener == null)
			throw new NullPointerException("listener");
		// The field is replaced with the array returned by ArrayUtils.addTo; a null listener is
		// rejected first.
		_listeners = ArrayUtils.addTo(_listeners, listener);
	}

	@Override
	public void removeListener(ModelChangedListener listener) {
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
		
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public void updateEngineCheckState(SingleEngineAssignmentSelection selection,
			boolean checked) {
		// Only flips the selection's flag; no listener is notified here.
		selection.setEnabled(checked);
	}

	private ModelChangedListener[] _listeners = new ModelChangedListener[0];

}

/*
 * Passes each datasource-change notification on to every registered listener in turn. A
 * RuntimeException from one listener is logged and swallowed, so the remaining listeners are still
 * called. The field is reassigned with the result of each add or remove.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.dalvinia.trainer.playback.datasource2.DataSource;

class DatasourceEditListenerDispatcher implements DatasourceEditListener {

	@Override
	public void datasourceChanged(DataSource new_source) {
	    for(DatasourceEditListener listener : _listeners) {
	        try {
	            listener.datasourceChanged(new_source);
	        } catch (RuntimeException re) {
	            Debug.log.out(
	                "DatasourceEditListenerDispatcher.datasourceChanged()" +" - error dispatching to listener",
	                re
	                );
	        }
	    }
	}

	public void addListener(DatasourceEditListener listener) {
	    // Rejecting null here keeps null entries out of the array that dispatch walks.
	    if (listener == null) throw new NullPointerException("listener");
	    _listeners = ArrayUtils.addTo(_listeners, listener);
	}

	public void removeListener(DatasourceEditListener listener) {
	    _listeners = ArrayUtils.removeFrom(_listeners, listener);
	}

	private       DatasourceEditListener[] _listeners = NO_LISTENERS;
	private final static DatasourceEditListener[] NO_LISTENERS = new DatasourceEditListener[0];

}

/*
 * Handles a user clicking a checkbox: it copies the new check state into the clicked selection and
 * tells the engine selection listener that the selection changed.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.jface.viewers.StructuredViewer;

class CloudAccountCheckStateListener implements ICheckStateListener {

	public CloudAccountCheckStateListener(EngineSelectionListener listener) {
		Assert.isNotNull(listener);
		_listener = listener;
	}

	public void checkStateChanged(CheckStateChangedEvent event) {
		Object element = event.getElement();
		// Other element types are ignored and trigger no notification.
		if (element instanceof AbstractEngineAssignmentSelection) {
			((AbstractEngineAssignmentSelection) element).setEnabled(event
					.getChecked());

			// Only cloud usages get their EngineCount cell redrawn; the cast assumes the event
			// came from a StructuredViewer.
			if (element instanceof CloudAccountUsage) {
				ICheckable viewer = event.getCheckable();
				((StructuredViewer) viewer).update(element,
						new String[] { "EngineCount" });
			}

			// Called only after the enabled flag has been updated, so the listener sees the new
			// state.
			_listener.engineSelectionChanged();
		}
	}

	private final EngineSelectionListener _listener;

}

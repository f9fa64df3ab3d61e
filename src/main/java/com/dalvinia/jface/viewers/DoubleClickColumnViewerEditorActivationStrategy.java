/*
 * Limits cell editor activation to four events: a double click, a programmatic call, a traversal,
 * or F2. Any other key or mouse event, such as a single click or Enter, leaves the editor closed.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;

/**
 * Cell editors open on a double click, by program, or by F2 / traversal; not on a single click.
 */
public class DoubleClickColumnViewerEditorActivationStrategy extends ColumnViewerEditorActivationStrategy {
	public DoubleClickColumnViewerEditorActivationStrategy(ColumnViewer viewer) {
		super(viewer);
	}

	@Override
	protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
		// For example, pressing Enter gives KEY_PRESSED with a key code other than F2, so this
		// returns false.
		return event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
				|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
				|| event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
				|| (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == org.eclipse.swt.SWT.F2);
	}
}

package com.dalvinia.swt.events;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;

/** forces selection on one button to deselect another.
 *	for radio buttons and check buttons, this is useful if the styles must
 *	be different.  otherwise, just use the combined radio button and check button styles.
 */
public class ExclusiveButtonSelection extends SelectionAdapter {
	public ExclusiveButtonSelection(Button deselect, boolean refire) {
		_deselect = deselect;
		_refire = refire;
	}

	@Override public void widgetSelected(SelectionEvent evt) {
		// Acts only when both buttons are selected, so deselecting the source leaves the other
		// alone.
		if (_deselect.getSelection() && ((Button)evt.widget).getSelection()) {
			_deselect.setSelection(false);
			// setSelection sends no event, so listeners on _deselect are told by hand. The partner
			// listener then sees its own button unselected and does nothing, which ends the chain.
			if (_refire) {
				Event e = new Event();
				e.type = SWT.Selection;
				e.widget = _deselect;
				_deselect.notifyListeners(e.type, e);
			}
		}
	}

	private final Button _deselect;
	private final boolean _refire;

	public static void makeExclusive(Button b1, Button b2, boolean refire) {
		b1.addSelectionListener(new ExclusiveButtonSelection(b2, refire));
		b2.addSelectionListener(new ExclusiveButtonSelection(b1, refire));
	}
}

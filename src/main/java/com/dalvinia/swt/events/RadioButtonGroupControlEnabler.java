/*
 * Disables a control up front through prepareControl and enables it the first time a button it
 * listens to is selected. The listener then removes itself from that button. Other buttons it was
 * added to keep it, and later selections on them only enable the control again.
 */
package com.dalvinia.swt.events;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/** enables a control on the first selection event, then detaches from the selected button */
public class RadioButtonGroupControlEnabler implements SelectionListener {
	public RadioButtonGroupControlEnabler(Control c) {
		Assert.isNotNull(c);
		_control = c;
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent evt) {
		widgetSelected(evt);
	}

	@Override
	public void widgetSelected(SelectionEvent evt) {
		_control.setEnabled(true);
		if (evt.widget instanceof Button) {
			((Button)evt.widget).removeSelectionListener(this);
		}
	}

	public static RadioButtonGroupControlEnabler prepareControl(Control c) {
		c.setEnabled(false);
		return (new RadioButtonGroupControlEnabler(c));
	}

	private final Control _control;
}

/*
 * A one-shot listener: on the first event it sets the stored control's visibility to the given
 * value, then removes itself for that event type. While no control is set it does nothing and
 * stays attached.
 */
package com.dalvinia.swt.events;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class SingleChangeControlVisibilitySynchronizer implements Listener {
	public SingleChangeControlVisibilitySynchronizer(Control ctrl, boolean change) {
		_control = ctrl;
		_visibility_change = change;
	}

	public void handleEvent(Event evt) {
		if (_control == null) return;
		_control.setVisible(_visibility_change);
		evt.widget.removeListener(evt.type, this);
	}

	public void setControl(Control ctrl) {
		_control = ctrl;
	}

	private Control _control;
	private boolean _visibility_change;
}

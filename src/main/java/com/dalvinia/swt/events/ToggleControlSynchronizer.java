package com.dalvinia.swt.events;

import com.dalvinia.swt.ToggleLayout;
import com.dalvinia.swt.ToggleLayoutData;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/** sets the top control of a toggle layout when a button is selected
 */
public class ToggleControlSynchronizer implements Listener {

	public ToggleControlSynchronizer(ToggleLayout layout, Control attachment) {
		Assert.isNotNull(layout);
		_layout = layout;
		_attachment = attachment;
	}

	public void handleEvent(Event event)
	{
		// Does not look at the button's selection; any event it is registered for raises the
		// attachment.
		_layout.setTopControl(_attachment);
	}

	/** gives <code>attachment</code> a layout data bound to <code>btn</code> with the given <code>mode</code>,
	 *	and makes it the top control of <code>layout</code> whenever <code>btn</code> is selected
	 */
	public static void bind(Button btn, ToggleLayout layout, Control attachment, int mode) {
		// Replaces whatever layout data attachment already had.
		attachment.setLayoutData(new ToggleLayoutData(btn, mode));
		btn.addListener(SWT.Selection, new ToggleControlSynchronizer(layout, attachment));
	}

	private final ToggleLayout _layout;
	private final Control _attachment;
}

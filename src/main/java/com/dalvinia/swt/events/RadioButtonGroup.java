/*
 * Keeps one selection among the radio buttons the group listens to. addButton registers the group
 * for selection and dispose events, and handleEvent drops disposed buttons and, on a selection,
 * clears every other selected live button.
 */
package com.dalvinia.swt.events;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Makes radio buttons exclusive even when they sit in different parents, where SWT leaves each
 * parent's radios to themselves: selecting one button of the group deselects all the others.
 */
public class RadioButtonGroup implements Listener {
	/**
	 * Adds a button to the group. Its selection events deselect the other buttons.
	 */
	public void addButton(Button button) {
		// Adding the same button twice lists it twice and registers the group twice.
		_buttons.add(button);
		button.addListener(SWT.Selection, this);
		button.addListener(SWT.Dispose, this);
	}

	@Override
	public void handleEvent(Event event) {
		Button source = (Button)event.widget;
		if (event.type == SWT.Dispose) {
			_buttons.remove(source);
			return;
		}
		// A deselection event of a radio button (SWT sends one to the old button) changes nothing.
		if (!source.getSelection())
			return;
		for (Button button : _buttons) {
			// The source is skipped so it stays selected; disposed buttons are skipped because
			// reading a disposed widget throws.
			if (button != source && !button.isDisposed() && button.getSelection()) {
				button.setSelection(false);
			}
		}
	}

	private final List<Button> _buttons = new ArrayList<Button>();
}

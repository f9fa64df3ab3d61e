/*
 * Ties a button's selection to the enabled state of a whole control tree. When the selection
 * differs from the oppose flag, the saved ControlEnableState is restored. Otherwise the tree is
 * disabled, leaving the exceptions alone, and its prior state is kept to restore later. configure
 * applies the current selection immediately.
 */
package com.dalvinia.swt.events;

import java.util.List;

import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class RecursiveControlEnableSynchronizer extends SelectionAdapter {

	private RecursiveControlEnableSynchronizer(Control ctrl, boolean oppose, List<Control> exceptions) {
		_ctrl = ctrl;
		_oppose = oppose;
		_exceptions = exceptions;
	}

	@Override
	public void widgetSelected(SelectionEvent evt) {
		updateState((Button)evt.widget);
	}

	private void updateState(Button source) {
		// Example: synchronize with the button unchecked gives false ^ false = false, so the tree
		// is disabled, and checking it restores each control's earlier state. The null checks stop
		// repeated events from stacking a second disable on the first.
		if (source.getSelection() ^ _oppose) {
			if (_state != null) {
				_state.restore();
				_state = null;
			}
		} else {
			if (_state == null) {
				_state = ControlEnableState.disable(_ctrl, _exceptions);
			}
		}
	}

	private static void configure(Button source, Control ctrl, List<Control> exceptions, boolean oppose) {
		RecursiveControlEnableSynchronizer sync = new RecursiveControlEnableSynchronizer(ctrl, oppose, exceptions);
		source.addSelectionListener(sync);
		sync.updateState(source);
	}

	public static void synchronize(Button source, Control ctrl, List<Control> exceptions) {
		configure(source, ctrl, exceptions, false);
	}

	public static void oppose(Button source, Control ctrl, List<Control> exceptions) {
		configure(source, ctrl, exceptions, true);
	}


	private ControlEnableState _state;
	private final List<Control> _exceptions;
	private final boolean _oppose;
	private final Control _ctrl; // to be disabled when the source button's selection == _oppose
}

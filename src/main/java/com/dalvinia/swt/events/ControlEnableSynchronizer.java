package com.dalvinia.swt.events;

import com.dalvinia.swt.SwtUtils;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Enables or disables one control to follow a button's selection, optionally inverted and
 * optionally recursive.
 */
public class ControlEnableSynchronizer extends SelectionAdapter {

	protected ControlEnableSynchronizer(Control ctrl, boolean oppose, boolean recursive) {
		_control = ctrl;
		_oppose = oppose;
		_recursive = recursive;
	}

	@Override
	public void widgetSelected(SelectionEvent evt) {
		// Only valid as a listener on a Button; any other widget throws ClassCastException.
		apply((Button)evt.widget);
	}

	private void apply(Button source) {
		// Selected gives enabled unless _oppose is set, which inverts the mapping.
		boolean enabled = source.getSelection() ^ _oppose;
		if (_recursive) {
			SwtUtils.setEnabledRecursive(_control, enabled);
		} else {
			_control.setEnabled(enabled);
		}
	}

	/**
	 * Attaches only; the target's current enabled state is left as it is.
	 */
	private static ControlEnableSynchronizer configure(Button source, Control target, boolean oppose, boolean recursive) {
		ControlEnableSynchronizer sync = new ControlEnableSynchronizer(target, oppose, recursive);
		source.addSelectionListener(sync);
		return sync;
	}

	/** attach a listener to <code>button</code> so that changes to it's selection state will aslo
	 *	reset <code>target.setEnabled(button.getSelection())</code>.
	 *
	 *	Does not initialize the enalbed/disabled state of target, caller should explicitly do so
	 *	see {@link #synchronizeAndApply(Button, Control, boolean)} to do all three at once
	 *
	 *	@param button the attached button
	 *	@param target the control that will be enabled if <code>button.getSelection() == true</code> and false otherwise
	 *	@param recursive if true, will use swt {@link SwtUtils#setEnabledRecursive(Control, boolean) set enabled recursive} for all
	 *			enable/disable calls
	 *	@return the attached synchronizer
	 */
	public static ControlEnableSynchronizer synchronize(Button button, Control target, boolean recursive) {
		return configure(button, target, false, recursive);
	}

	/** same as {@link #synchronize(Button, Control, boolean)}, except also calls <code>synchronize(button, target, recursive).apply(button);</code>
	 *
	 */
	public static void synchronizeAndApply(Button button, Control target, boolean recursive) {
		ControlEnableSynchronizer.synchronize(button, target, recursive).apply(button);
	}

	/** attach a listener to <code>button</code> so that changes to it's selection state will aslo
	 *	reset <code>target</code>.<code>setEnabled(!button.getSelection())</code>.
	 *
	 *	Does not initialize the enalbed/disabled state of target, caller should explicitly do so
	 *
	 *	@return the attached synchronizer
	 */
	public static ControlEnableSynchronizer oppose(Button button, Control target, boolean recursive) {
		return configure(button, target, true, recursive);
	}

	/** attaches a listender which will preserve the enabled state of <code>target</code> when <code>button</code> is disabled
	 *	and restore it when re-enabled. */
	public static void preserve(Button button, Control target, boolean recursive) {
		// Using selection XOR enabled as oppose means applying now would reproduce the current
		// state, and each toggle flips the target from there. Example: button selected, target
		// disabled gives oppose true; deselecting then enables the target.
		boolean initial_state = (button.getSelection() ^ target.isEnabled()); // set so that first new state will be preserved
		configure(button, target, initial_state, recursive);
	}

	private final boolean _recursive;

	private final Control _control;
	private final boolean _oppose;
}

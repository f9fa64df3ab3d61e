/*
 * Stands in for an action whose real handler is attached later. It starts disabled, forwards run,
 * enabled and checked calls to the handler, and mirrors the handler's enabled and checked state
 * through a property listener. With no handler it stays disabled and running does nothing.
 */
package com.dalvinia.jface;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Event;

public class PlaceholderAction extends Action {

	public PlaceholderAction(String text) {
		super(text);
		init();
	}

	public PlaceholderAction(String text, ImageDescriptor image) {
		super(text, image);
		init();
	}

	public PlaceholderAction(String text, int style) {
		super(text, style);
		init();
	}

	private void init() {
		setEnabled(false);
	}

	@Override
	public boolean isHandled() {
		if (_handler != null && _handler.isHandled())
			return true;

		return false;
	}

	public void setHandler(IAction handler) {
		// The previous handler is detached first, so its changes no longer reach this placeholder.
		if (_handler != null)
			_handler.removePropertyChangeListener(_listener);

		_handler = handler;

		if (handler != null) {
			// State is synced before listening begins, so the placeholder matches the new handler
			// right away.
			refreshState();
			handler.addPropertyChangeListener(_listener);
		}
		else {
			super.setEnabled(false);
		}
	}
	
	public void dispose() {
		setHandler(null);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		if (_handler != null)
			_handler.setEnabled(enabled);

		super.setEnabled(enabled);
	}

	@Override
	public void setChecked(boolean checked) {
		if (_handler != null)
			_handler.setChecked(checked);

		super.setChecked(checked);
	}

	@Override
	public void run() {
		if (_handler != null)
			_handler.run();
	}

	@Override
	public void runWithEvent(Event evt) {
		if (_handler != null)
			_handler.runWithEvent(evt);
	}

	void refreshState() {
		// The super setters are used so the mirrored values are not forwarded back to the handler
		// by this class's overrides.
		super.setEnabled(_handler.isEnabled());
		super.setChecked(_handler.isChecked());
	}

	private IAction _handler;

	private final IPropertyChangeListener _listener = new IPropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			// Any property change, not only enabled or checked, triggers a full refresh.
			refreshState();
		}
	};
}

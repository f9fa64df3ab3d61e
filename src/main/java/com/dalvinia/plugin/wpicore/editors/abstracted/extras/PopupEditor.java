/*
 * Opens a popup shell below a control. The shell hosts an editor from a factory, seeded with this
 * editor's current value and hints. PopupCloser passes each change to the registered listener and
 * then closes the popup, so the first change ends the popup edit.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.GettableEditor;
import com.dalvinia.swt.PopupShell;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PopupEditor<T> extends GettableEditor<T> {

	/**
	 * setPopup must run before any change arrives; otherwise close is called on a null popup.
	 */
	static class PopupCloser<T> implements ChangeListener<Modification<T>> {
		PopupCloser(ChangeListener<Modification<T>> listener) {
			_listener = listener;
		}
		@Override public void changed(Modification<T> target) {
			_listener.changed(target);
			// The popup closes only after the listener has handled the modification.
			_popup.close();
		}
		public void setPopup(PopupShell popup) {
			_popup = popup;
		}
		private ChangeListener<Modification<T>> _listener;
		private PopupShell _popup;
	}
	
	public PopupEditor(Control control, EditorFactory<T> editor_factory,
			ChangeListener<Modification<T>> listener) {
		super(null, control);
		_control = control;
		_editor_factory = editor_factory;
		super.addListener(listener);
	}
	public void popupNow() {
		// The closer wraps whichever listener getListener returns at the moment popupNow is
		// called.
		final PopupCloser<T> closer = new PopupCloser<T>(getListener());
		final PopupShell popup = new PopupShell(_control.getShell()) {
			@Override protected Control createContents(Shell shell) {
				shell.setLayout(GridLayoutFactory.fillDefaults().numColumns(1).create());
				Editor<T> editor = _editor_factory.createControl(shell, closer);
				editor.getControl().setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
				// The popup editor starts from this editor's getValue and getHints.
				editor.setValue(getValue());
				editor.hint(getHints());
				return editor.getControl();
			}						
		};
		// The closer gets the popup before openBelow builds the contents, so a change reported
		// from then on can close the shell.
		closer.setPopup(popup);
		popup.openBelow(_control);
	}
	private Control _control;
	private EditorFactory<T> _editor_factory;
}

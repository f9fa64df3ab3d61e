/*
 * Opens a modal JFace dialog around an editor built by a factory and returns the edited value, or
 * the original if the dialog is not confirmed with OK. Each change the editor reports is applied
 * to a shared holder of the current value, and the result is pushed back into the editor. The
 * editor and the dialog sit in holders because the anonymous classes must reach them after they
 * are created.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DialogEditor {
	public static <E extends Serializable> E edit(Shell shell, EditorFactory<E> factory, E original_value) {
		// Wraps the shell in a SameShellProvider and delegates to the provider overload.
		return edit(new SameShellProvider(shell), factory, original_value);
	}

	public static <E extends Serializable> E edit(IShellProvider parent_shell, final EditorFactory<E> factory, final E original_value) {
		// Starts at original_value, so opening and confirming without edits returns the original
		// unchanged.
		final AtomicReference<E> value = new AtomicReference<E>(original_value);
		final AtomicReference<Editor<E>> editor = new AtomicReference<Editor<E>>();
		final AtomicReference<Dialog> dialog = new AtomicReference<Dialog>();
		dialog.set(new Dialog(parent_shell) {			
			@Override
			public Control createDialogArea(Composite parent) {
				editor.set(factory.createControl(parent, new ChangeListener<Modification<E>>() {
					@Override public void changed(Modification<E> modification) {
						value.set(Modifications.modify(modification, value.get()));
						// The listener reaches the editor through the holder, which is filled only
						// after factory.createControl returns.
						editor.get().setValue(value.get());
					}				
				}));
				// The editor first shows original_value; after that, every displayed value comes
				// from the listener.
				editor.get().setValue(original_value);
				editor.get().getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				return editor.get().getControl();
			}			
		});
		// open() blocks until the dialog closes; any return code other than OK drops every
		// modification gathered in value.
		if (dialog.get().open() == Dialog.OK) {
			return value.get();
		} else {
			return original_value;
		}
	}
}

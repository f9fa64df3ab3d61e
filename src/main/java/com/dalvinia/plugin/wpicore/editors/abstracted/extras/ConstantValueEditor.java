/*
 * Shows an SWT link that reports one fixed value to a listener whenever the link is activated.
 * setValue and hint do nothing, so the link text never follows the edited value. The factory
 * method adapts the caller's modification listener through Modifications.singleton, so the
 * constant reaches it in the form a factory-built editor is expected to report.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;

public class ConstantValueEditor<T> implements Editor<T> {
	public ConstantValueEditor(Composite parent, ChangeListener<T> listener, String s, final T value) {
		_link = new Link(parent, SWT.NONE);
		_link.setText(s);
		// Default selection is forwarded to widgetSelected, so either kind of activation delivers
		// the same constant.
		_link.addSelectionListener(new SelectionListener() {
			@Override public void widgetSelected(SelectionEvent evt) {
				listener.changed(value);
			}
			@Override public void widgetDefaultSelected(SelectionEvent evt) {
				widgetSelected(evt);
			}			
		});
	}

	@Override public void setValue(T t) { }
	@Override public void hint(Map<String, Object> hints) { }
	@Override public Control getControl() { return _link; }
	
	public static final <T> EditorFactory<T> createFactory(final String label, final T value) {
		return new EditorFactory<T>() {
			@Override
			public Editor<T> createControl(Composite parent,
					ChangeListener<Modification<T>> listener) {
				// Each call builds a new link under the given parent, and every link reports the
				// same label and value.
				return new ConstantValueEditor<T>(parent, Modifications.<T>singleton(listener), label, value);
			}
		};
	}
	
	private Link _link;
}

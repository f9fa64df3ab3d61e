/*
 * Produces editors that are fixed-text labels. The listener is never used, and setValue and hint
 * do nothing, so the text stays as given to the constructor. The layout factories here use it for
 * literal text and label cells.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class StaticLabelFactory<T> implements EditorFactory<T> {
	public StaticLabelFactory(String label) {
		_label = label;
	}
	public StaticLabelFactory() {
		// The no-argument constructor gives an empty label.
		this("");
	}
	/**
	 * Each call creates a new Label under the parent.
	 */
	@Override public Editor<T> createControl(Composite parent, ChangeListener<Modification<T>> ignored) {
		final Label label = new Label(parent, SWT.NONE);
		label.setText(_label);
		return new Editor<T>() {
			@Override public void setValue(T t) { }
			@Override public Control getControl() { return label; }
			@Override public void hint(Map<String, Object> hints) { }
		};
	}
	private String _label;		
}

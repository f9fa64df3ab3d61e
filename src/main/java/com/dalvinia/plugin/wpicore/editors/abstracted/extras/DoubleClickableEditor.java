/*
 * Builds a bordered label editor that shows the value's text, optionally cut to a character limit,
 * and runs a supplied listener on mouse double-click. The factory's change listener is ignored, so
 * this editor never reports edits. Hints are passed on to the double-click listener only when it
 * implements Hintable.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.Hintable;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class DoubleClickableEditor<T> implements EditorFactory<T> {
	
	public DoubleClickableEditor(Listener on_double_click) {
		_on_double_click = on_double_click;
	}
	
	@Override public Editor<T> createControl(Composite parent, ChangeListener<Modification<T>> ignored) {
		final Label label = new Label(parent, SWT.BORDER);
		label.addListener(SWT.MouseDoubleClick, _on_double_click);
		return new Editor<T>() {
			@Override public void setValue(T value) {
				// With limit 10 and text "abcdefghijklmnop" (16 chars), min(16, 10) gives 10, so
				// the label shows "abcdefghij". Text shorter than the limit keeps its own length,
				// so substring never runs past the end.
				int length = value.toString().length();
				// a negative limit means no limit
				int limit = _horizontal_size_limit < 0 ? length : Math.min(length, _horizontal_size_limit);
				label.setText(value.toString().substring(0, limit));
			}
			@Override public Control getControl() { return label; }
			@Override public void hint(Map<String, Object> hints) {
				if (_on_double_click instanceof Hintable) {
					((Hintable)_on_double_click).hint(hints);
				}
			}
		};
	}
	/**
	 * The limit is read on every setValue, so changing it also affects editors that already exist.
	 */
	public void setHorizontalLimit(int limit) { _horizontal_size_limit = limit; }

	private final Listener _on_double_click;
	/**
	 * The default of -1 means no truncation.
	 */
	private int _horizontal_size_limit = -1;
		
}

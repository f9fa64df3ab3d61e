/*
 * Supplies String editor factories that build a new single-line or multi-line PlainTextEditor on
 * each call. Each factory is passed through EditorFactories.resistEditLoops before it is returned.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import org.eclipse.swt.widgets.Composite;

public class PlainTextEditorFactory {
	private final String _empty_description;
	private PlainTextEditorFactory(String description) {
		_empty_description = description;
	}
	public static EditorFactory<String> createMultiLineTextEditor() {
		// Each createControl on the result builds a fresh multi-line Text under the given parent.
		return EditorFactories.<String>resistEditLoops(new EditorFactory<String>() {
			@Override
			public Editor<String> createControl(Composite parent,
					ChangeListener<Modification<String>> listener) {
				return PlainTextEditor.multipleLineEditor(parent, listener);
			}			
		});
	}
	public static EditorFactory<String> createPlainTextEditor() {
		// With no argument the placeholder is the empty string, so a blank, unfocused field shows
		// nothing.
		return createPlainTextEditor("");
	}
	public static EditorFactory<String> createPlainTextEditor(final String description) {
		return EditorFactories.<String>resistEditLoops(new EditorFactory<String>() {
			@Override
			public Editor<String> createControl(Composite parent,
					ChangeListener<Modification<String>> listener) {
				// description becomes the placeholder shown while the field is blank and
				// unfocused.
				return PlainTextEditor.singleLineEditor(parent, description, listener);
			}
		});
	}
}

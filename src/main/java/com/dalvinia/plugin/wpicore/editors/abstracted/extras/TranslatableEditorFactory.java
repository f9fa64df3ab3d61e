/*
 * Builds a row of editors from a TranslatableTemplate. Each token segment that holds a factory is
 * used as is, and each null token becomes a fixed label with the string segment at the same index.
 * The resulting list goes to EditorFactories.layoutHorizontal with the caller's parent and
 * listener.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.webperfcenter.util.TranslatableTemplate;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class TranslatableEditorFactory<E> implements EditorFactory<E> {

	private final TranslatableTemplate<EditorFactory<E>> _template;
	
	public TranslatableEditorFactory(String source, EditorFactory<E> title, List<EditorFactory<E>> params) {
		_template = new TranslatableTemplate<EditorFactory<E>>(source, null, title, params);
	}
	
	public void addEditor(EditorFactory<E> editor) {
		// Segments are read on every createControl, so an added editor appears in controls created
		// after this call.
		_template.addParameter(editor);
	}
	
	@Override
	public Editor<E> createControl(Composite parent, ChangeListener<Modification<E>> listener) {
		ArrayList<EditorFactory<E>> controls = new ArrayList<EditorFactory<E>>();
		// The token and string segment lists are read with the same index, so each i must be valid
		// in both.
		for (int i = 0; i < _template.getTokenSegments().size(); ++i) {
			EditorFactory<E> factory = _template.getTokenSegments().get(i);
			// A null token marks literal text, not an editor.
			if (factory == null) {
				//static element
				factory = new StaticLabelFactory<E>(_template.getStringSegments().get(i));
			}
			controls.add(factory);
		}
		return EditorFactories.<E>layoutHorizontal(controls).createControl(parent, listener);
	}

}

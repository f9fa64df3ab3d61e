/*
 * Collects editor factories into a two-column grid form. An unlabeled editor spans both columns; a
 * labeled one puts a right-aligned label in the first column and the editor in the second.
 * Factories and their layout-data factories sit in two parallel lists that createControl walks
 * together. The built editor passes setValue and hint to each child and returns the grid composite
 * as its control.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class VerticalLayoutEditorFactory<E> implements EditorFactory<E> {
	public void addEditor(ControlFactory switcher) {
		// EditorFactories.wrapControlFactory lets a plain ControlFactory sit in the same list as
		// the editors.
		addEditor(EditorFactories.<E>wrapControlFactory(switcher));
	}
	public void addEditor(EditorFactory<E> editor) {
		// Every add appends to both lists in step, so index i in one matches index i in the other.
		_editor_elements.add(editor);
		_editor_layouts.add(GridDataFactory.fillDefaults().span(2, 1));
	}
	public void addEditor(String label, EditorFactory<E> editor) {
		_editor_elements.add(new StaticLabelFactory<E>(label));
		// The label is right-aligned against its editor and centred vertically.
		_editor_layouts.add(GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER));
		_editor_elements.add(editor);
		// Only the editor grabs extra width, so the second column widens with the composite.
		_editor_layouts.add(GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).grab(true, false));
	}
	@Override
	public Editor<E> createControl(Composite parent, ChangeListener<Modification<E>> listener) {
		final Composite root = new Composite(parent, SWT.NONE);
		final ArrayList<Editor<E>> controls = new ArrayList<Editor<E>>();
		root.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
		for (int i = 0; i < _editor_elements.size(); ++i) {
			EditorFactory<E> factory = _editor_elements.get(i);
			// Every child gets the same listener, so a change in any of them goes straight to the
			// caller.
			Editor<E> component = factory.createControl(root, listener);
			controls.add(component);
			// create() gives each child its own GridData from the stored factory.
			component.getControl().setLayoutData(_editor_layouts.get(i).create());
		}
		return new Editor<E>(){
			@Override
			public void setValue(E t) {
				for (Editor<E> control : controls) {
					// Label children ignore setValue, so only real editors react.
					control.setValue(t);
				}
			}

			@Override
			public void hint(Map<String, Object> hints) {
				for (Editor<E> control : controls) {
					control.hint(hints);
				}
			}

			@Override
			public Control getControl() {
				return root;
			}			
		};
	}
	private List<EditorFactory<E>> _editor_elements = new ArrayList<EditorFactory<E>>();
	private List<GridDataFactory> _editor_layouts = new ArrayList<GridDataFactory>();
}

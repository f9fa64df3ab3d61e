/*
 * Lets an editor for one part of a larger value edit the whole value. A Selector pulls the part
 * out for display and writes modified parts back. setValue hands the child editor accessor.get of
 * the whole. Each child modification is lifted into one on the whole that reads the current part,
 * modifies it and stores it with accessor.set. The control and hints come straight from the child
 * editor.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SubEditorFactory<ParentCompositeType, SubComponentType> implements EditorFactory<ParentCompositeType> {

	private final Selector<ParentCompositeType,SubComponentType> _accessor;
	private final EditorFactory<SubComponentType> _component_editor;
	
	public SubEditorFactory(Selector<ParentCompositeType,SubComponentType> accessor, EditorFactory<SubComponentType> component_editor) {
		_accessor = accessor;
		_component_editor = component_editor;
	}

	@Override public Editor<ParentCompositeType> createControl(Composite parent,final ChangeListener<Modification<ParentCompositeType>> listener) {
		final Editor<SubComponentType> control = _component_editor.createControl(parent, new ChangeListener<Modification<SubComponentType>>() {
			@Override
			public void changed(final Modification<SubComponentType> modification) {
				listener.changed(new Modification<ParentCompositeType>() {
					@Override
					public ParentCompositeType modify(ParentCompositeType e) {
						SubComponentType t = _accessor.get(e);
						// The lifted modification works on whatever whole value the listener
						// applies it to, not on a snapshot, and it returns what set returns. So a
						// Selector whose set builds a new object works as well as one that changes
						// e in place.
						return _accessor.set(e, modification.modify(t));
					}					
				});
			}
		});
		return new Editor<ParentCompositeType>() {
			@Override
			public void setValue(ParentCompositeType e) {
				control.setValue(_accessor.get(e));
			}
			@Override
			public Control getControl() {
				return control.getControl();
			}
			@Override
			public void hint(Map<String, Object> hints) {
				// Hints go only to the child editor.
				control.hint(hints);
			}			
		};
	}
}

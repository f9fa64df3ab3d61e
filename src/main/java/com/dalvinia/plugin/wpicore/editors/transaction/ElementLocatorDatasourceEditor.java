/*
 * Edits an ElementLocatorDataSource through a vertical stack of two labelled sub-editors. One
 * edits the LOCATOR part and the other edits the FN_TO_TEXT part, and both are built from the
 * context's repository and testcase. A GettableEditor owns the value: setSource loads it,
 * getSource reads it back, and every modification fires this editor's change event and then
 * reloads the editor with its own current value. Hints are handed straight to that editor.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.GettableEditor;
import com.dalvinia.plugin.wpicore.editors.abstracted.Hintable;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.VerticalLayoutEditorFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.locators.ElementLocatorEditors;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.playback.datasource2.browser.ElementLocatorDataSource;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ElementLocatorDatasourceEditor extends DatasourceEditor implements Hintable {

	public ElementLocatorDatasourceEditor(DatasourceEditorInitializationContext context, Composite parent) {
		super(context, parent);
		
		// Each addEditor call pairs a prompt text with a SubEditorFactory bound to one field of
		// the data source.
		VerticalLayoutEditorFactory<ElementLocatorDataSource> ve_factory = new VerticalLayoutEditorFactory<ElementLocatorDataSource>();  
		
		// The cast to SteppedTestcase requires the context's testcase to be of that type; any
		// other testcase throws ClassCastException during construction.
		ve_factory.addEditor( TextFactory.getText( "ElementLocatorDatasourceEditor.locator_prompt"), new SubEditorFactory<>(ElementLocatorDataSource.LOCATOR, ElementLocatorEditors.createLocatorEditorFactory(context._repository, (SteppedTestcase)context._testcase)));
		ve_factory.addEditor( TextFactory.getText( "ElementLocatorDatasourceEditor.source_prompt"), new SubEditorFactory<>(ElementLocatorDataSource.FN_TO_TEXT, DOMElementToTextEditor.createEditor(context._repository, (SteppedTestcase)context._testcase)));
		
		// NICE_DEFAULT_VALUE is the value shown before any setSource call.
		_editor = new GettableEditor<ElementLocatorDataSource>(ElementLocatorDataSource.NICE_DEFAULT_VALUE, ve_factory, parent, new ChangeListener<Modification<ElementLocatorDataSource>>() {

			public void changed(Modification<ElementLocatorDataSource> e) {
				// Outer listeners hear of the change first; the reload below then pushes the value
				// back through the sub-editors.
				fireChangeEvent();
				// Reload the editor with the value it currently produces
				_editor.setValue(_editor.getValue());
				
			}
			
		});
	}


	@Override
	public Control getControl() {
		return _editor.getControl();
	}
	
	/**
	 * Any source that is not an ElementLocatorDataSource, including null, resets the editor to
	 * NICE_DEFAULT_VALUE instead of keeping the previous value.
	 */
	public void setSource(DatasourceEditorSelectionContext context ) {
		if(context.getSource() instanceof ElementLocatorDataSource) {
			_editor.setValue( (ElementLocatorDataSource)context.getSource());
		} else {
			_editor.setValue( ElementLocatorDataSource.NICE_DEFAULT_VALUE );
		}
	}
	
	/**
	 * Returns whatever the GettableEditor currently builds, with no further checks here.
	 */
	public ElementLocatorDataSource getSource() {
		return _editor.getValue();
	}
	
	private final GettableEditor<ElementLocatorDataSource> _editor;

	@Override
	public void hint(Map<String, Object> hints) {
		_editor.hint(hints);
	}
}

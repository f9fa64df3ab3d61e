/*
 * Builds the editor used to pick and edit an element locator. A simple-style choice multiplexer
 * offers one fixed "located in next step" constant, plus one editable choice for each registered
 * locator descriptor. It sits in a horizontal row beside the suggestion button. When the user
 * switches to a descriptor choice, the previous value is converted: its data source is reused when
 * it has one, otherwise an empty fixed-value source is used. The new value is then edited by
 * SimpleElementLocatorEditor, which also receives the multiplexer's switcher control.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.locators;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.ChoiceMultiplexer;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.Choices;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.EditableChoice;
import com.dalvinia.realbrowsers.model.locators.ElementLocatedInNextStep;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorDescriptor;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorWithSingleDatasource;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;

public class ElementLocatorEditors 
{
	/**
	 * Captures the descriptor and switcher control, so that every createControl call builds a new
	 * SimpleElementLocatorEditor bound to that one descriptor.
	 */
	private static EditorFactory<ElementLocatorWithSingleDatasource> createLocatorEditorFactory(final Repository repo, final SteppedTestcase testcase, final ElementLocatorDescriptor descriptor, final ControlFactory chooser)
	{
		return new EditorFactory<ElementLocatorWithSingleDatasource>()
		{
			public Editor<ElementLocatorWithSingleDatasource> createControl(Composite parent, final ChangeListener<Modification<ElementLocatorWithSingleDatasource>> listener)
			{
				return new SimpleElementLocatorEditor(parent, repo, testcase, descriptor, chooser, listener);
			}
		};
	}
	
	public static EditorFactory<ElementLocator> createLocatorEditorFactory(final Repository repo, final SteppedTestcase testcase)
	{
		// registered locators
		ChoiceMultiplexer<ElementLocator> choices = new ChoiceMultiplexer<ElementLocator>();
		choices.withSwitcherStyle(ChoiceMultiplexer.SwitcherStyle.SIMPLE);

		// The constant choice is added before the loop, ahead of every registry descriptor, and
		// has no editable parameters.
		choices.add(Choices.constant(TextFactory.getText("ElementLocatedInNextStep.description"), ElementLocatedInNextStep.ELEMENT_LOCATED_IN_NEXT_STEP));
		
		// element locators which can be found in the registry
		for (ElementLocatorDescriptor descriptor: ElementLocatorDescriptor.getDescriptors())
			choices.add(asChoice(repo, testcase, descriptor));

		// The multiplexer's editor and the suggestion button are combined into one horizontal
		// factory, so both appear in the same row.
		return EditorFactories.layoutHorizontal(choices.getEditorFactory(), new ElementLocatorMagicSuggestionButton());
	}

	private static EditableChoice<ElementLocatorWithSingleDatasource> asChoice(final Repository repo, final SteppedTestcase testcase, final ElementLocatorDescriptor descriptor) 
	{
		return new EditableChoice<ElementLocatorWithSingleDatasource>()
		{
			public String getName() 				{ return descriptor.getDescription(); 	 }	
			public ImageDescriptor  getImageDescriptor() { return null; }
			// Called with the previous value when this choice is selected. A locator holding a
			// single data source passes that source on to the new descriptor, so the entered value
			// survives a change of locator type. Any other value, including null, starts from an
			// empty fixed-value source.
			public ElementLocatorWithSingleDatasource create(Object e)
			{
				if (e instanceof ElementLocatorWithSingleDatasource)
					return descriptor.create(((ElementLocatorWithSingleDatasource)e).getDatasource());
				return descriptor.create(new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), ""));
			}
			// Lets the multiplexer find which descriptor owns an existing locator value when a
			// value is set.
			public boolean recognize(Object this_choice)			{ 	return descriptor.recognize(this_choice);				}
			// The switcher is passed through so the chooser control is laid out inside the
			// descriptor's own editor, next to the data source field.
			public EditorFactory<ElementLocatorWithSingleDatasource> getEditorFactory(ControlFactory switcher) 
			{ return createLocatorEditorFactory(repo, testcase, descriptor, switcher); }
		};
	}
}

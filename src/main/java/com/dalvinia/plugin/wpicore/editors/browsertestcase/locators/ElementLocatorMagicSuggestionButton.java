/*
 * Supplies a lightbulb button that opens a popup table of suggested locators for the current step.
 * The suggestions come from the target element of the recorded browser event that the step refers
 * to. The button starts disabled. Each hint call forwards the hints to the popup and re-evaluates
 * the choice provider to enable or disable the button. A choice picked in the popup is reported
 * through the listener given to the PopupEditor.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.locators;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.PopupEditor;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.ChoiceTable;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.Choices;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.Choosable;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.IChoiceProvider;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.LocatorSuggestions;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ElementLocatorMagicSuggestionButton  implements EditorFactory<ElementLocator>
{
	public Editor<ElementLocator> createControl(Composite parent, final ChangeListener<Modification<ElementLocator>> listener) 
	{
		final Button button = new Button(parent, SWT.NONE);
		button.setImage(WPImageCache.getInstance().getImage("lightbulb.png"));
		// Disabled until a hint call shows that suggestions can be computed.
		button.setEnabled(false);
		// The popup table shows the "no suggestions" text when the provider returns an empty list.
		final PopupEditor<ElementLocator> popup = new PopupEditor<ElementLocator>(button, ChoiceTable.createFactory(TextFactory.getText("No_suggestions_available"), createChoices()), listener);
		button.addSelectionListener(new SelectionListener()
		{
			// Default selection, such as pressing Enter, opens the popup just like a click.
			public void widgetDefaultSelected(SelectionEvent evt) 	{ 	 widgetSelected(evt);	}
			public void widgetSelected(SelectionEvent evt) 			{ 	 popup.popupNow();		}
		});

		return new Editor<ElementLocator>()
		{
			public void hint(Map<String, Object> hints) 
			{
				popup.hint(hints);
				// A null result means the needed context is missing, so the button is disabled. An
				// empty list still enables it, and the popup then shows only the "no suggestions"
				// text.
				if (createChoices().getChoosables(popup.getValue(), popup.getHints()) == null)
				{
					button.setEnabled(false);
					button.setToolTipText(TextFactory.getText("No_suggestions_available"));
				}
				else
				{
					button.setEnabled(true);
					button.setToolTipText(TextFactory.getText("Show_suggestions"));
				}
			}

			// Only the popup's value changes here; the button state is refreshed on the next hint
			// call.
			public void setValue(ElementLocator t) 					{ popup.setValue(t);	}
			public Control getControl()								{ return button;		}
		};
	}

	private static final IChoiceProvider<ElementLocator> createChoices() 
	{
		return new IChoiceProvider<ElementLocator>()
		{
			// The current locator value is ignored, so suggestions depend only on the hints.
			public List<Choosable<ElementLocator>> getChoosables(ElementLocator __, Map<String, Object> hints)
			{
				// The hint keys are the Class.toString() form of the class, which reads "class "
				// followed by the qualified name, so hint producers must use the same key form.
				SteppedTestcase testcase = (SteppedTestcase)hints.get(SteppedTestcase.class.toString());
				Step			step     = (Step           )hints.get(Step.class.toString());

				if (testcase == null || step == null || testcase.getRecording() == null)
					return null;
				
				// A step that was not recorded has no event to draw suggestions from.
				if (step.getRecordedEventId() == null)
					return null;

				RecordedBrowserEvent event = testcase.getRecording().getEvent(step.getRecordedEventId());
				
				ArrayList<Choosable<ElementLocator>> result = new ArrayList<Choosable<ElementLocator>>();
				// A missing event or a missing target element gives an empty list rather than
				// null, so the button stays enabled.
				if (event == null || event.target_element == null)
					return result;
        		for (ElementLocator locator: LocatorSuggestions.suggestLocators(event.target_element))
        			result.add(Choices.constant(locator.toString(), locator));
				return result;
			}
		};
	}
}

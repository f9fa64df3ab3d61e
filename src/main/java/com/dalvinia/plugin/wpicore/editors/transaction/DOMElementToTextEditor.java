/*
 * Builds an editor factory that lets the user choose how a DOM element becomes text. Each constant
 * of the GetDomElementText enum is offered as a fixed choice, alongside one editable choice that
 * reads an attribute. The attribute choice carries its own sub-editor for the attribute name,
 * which is itself a data source edited inline.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.util.TranslatableTemplate;
import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.ChoiceMultiplexer;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.Choices;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.EditableChoice;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.browser.DOMElementToText;
import com.dalvinia.trainer.playback.datasource2.browser.GetDomAttributeText;
import com.dalvinia.trainer.playback.datasource2.browser.GetDomElementText;
import com.dalvinia.util.SerializationUtils;

import java.util.ArrayList;

import org.eclipse.jface.resource.ImageDescriptor;

public class DOMElementToTextEditor {
	public static EditorFactory<DOMElementToText> createEditor(Repository repo, ITestcase testcase) {
		ChoiceMultiplexer<DOMElementToText> choices = new ChoiceMultiplexer<DOMElementToText>();
		choices.addAll(Choices.fromEnum(GetDomElementText.class));
		// The attribute choice needs the repository and testcase to build the context of its data
		// source editor.
		choices.add(DOMElementToTextEditor.createGetDomAttributeTextEditor(repo, testcase));
		return choices.getEditorFactory();
	}

	private static EditableChoice<GetDomAttributeText> createGetDomAttributeTextEditor(final Repository repo, final ITestcase testcase) {
		return new EditableChoice<GetDomAttributeText>() {
			@Override
			public String getName() {
				// The label of this choice is the title taken from the attribute template string.
				return TranslatableTemplate.getTitleString(GetDomAttributeText.getTemplateString());
			}

			@Override
			public ImageDescriptor getImageDescriptor() {
				return null;
			}

			@Override
			public GetDomAttributeText create(Object previous_value) {
				// A previous attribute value is copied through SerializationUtils; any other
				// previous value falls through to a new default.
				if (previous_value instanceof GetDomAttributeText) {
					// If clearly a copy operation, copy. Otherwise will produce default below.
					return SerializationUtils.copy((GetDomAttributeText) previous_value);
				}
				// Fill the attribute name with a blank string constant to start with
				return new GetDomAttributeText(new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), ""));
			}

			@Override
			public boolean recognize(Object operation) {
				return operation instanceof GetDomAttributeText;
			}

			@Override
			public EditorFactory<GetDomAttributeText> getEditorFactory(ControlFactory ctrlfact) {
				ArrayList<EditorFactory<GetDomAttributeText>> params = new ArrayList<EditorFactory<GetDomAttributeText>>();
				// The attribute-name sub-editor limits the data source kinds it offers through
				// byAttributes with the CONTEXTLESS and REAL_BROWSER attributes.
				params.add(new SubEditorFactory(
						GetDomAttributeText.ATTRIBUTE_NAME,
						new InlineDatasourceEditorFactory<GetDomAttributeText>(
							new DatasourceEditorInitializationContext(
								repo, testcase,
								DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS, DataSourceEditorEntry.Attribute.REAL_BROWSER),
								false)
							)
						)
					);
				// The template string is laid out with the attribute-name sub-editor as its
				// parameter, using a wrapper around the given control factory.
				return new TranslatableEditorFactory<GetDomAttributeText>(
						GetDomAttributeText.getTemplateString(),
						EditorFactories.wrapControlFactory(ctrlfact),
						params
				);
			}
		};
	}
}

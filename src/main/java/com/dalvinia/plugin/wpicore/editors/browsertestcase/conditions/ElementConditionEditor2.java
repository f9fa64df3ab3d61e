/*
 * Offers one element-condition kind, set by a descriptor, as a selectable choice. Naming,
 * recognizing and creating conditions are all delegated to the descriptor. The editor it builds
 * has a single sub-editor for the condition's element locator, created from the repository and
 * testcase.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.conditions;

import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.EditableChoice;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.locators.ElementLocatorEditors;
import com.dalvinia.realbrowsers.model.conditions.ElementCondition;
import com.dalvinia.realbrowsers.model.conditions.ElementConditionDescriptor;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;

import org.eclipse.jface.resource.ImageDescriptor;

public class ElementConditionEditor2 implements EditableChoice<ElementCondition>
{
    /**
     * Set only by the constructor; it drives naming, recognition, creation and the editor
     * template.
     */
    private ElementConditionDescriptor _descriptor;
    private Repository _repo;
    private SteppedTestcase _testcase;

    public ElementConditionEditor2( ElementConditionDescriptor descriptor, Repository repo, SteppedTestcase testcase )
    {
        _descriptor = descriptor;
        _repo = repo;
        _testcase = testcase;
    }

    public String getName()
    {
        return _descriptor.getShortDescription();
    }

    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }

    public ElementCondition create( Object o )
    {
        // The previous selection is passed to the descriptor unchanged, and matchPrototype decides
        // what is kept from it.
        return _descriptor.matchPrototype( o );
    }

    public boolean recognize( Object object )
    {
        // Non-element objects are rejected before the cast, so the descriptor only ever sees
        // ElementCondition values.
        if( !( object instanceof ElementCondition )) return false;
        ElementCondition this_choice = (ElementCondition) object;
        return _descriptor.recognize( this_choice );
    }

    public EditorFactory<ElementCondition> getEditorFactory( ControlFactory chooser )
    {
        ArrayList<EditorFactory<ElementCondition>> params = new ArrayList<>();
        // A new locator editor factory is built each time this method is called.
        params.add( new SubEditorFactory( ElementCondition.LOCATOR, ElementLocatorEditors.createLocatorEditorFactory( _repo, _testcase ) ));

        return new TranslatableEditorFactory<>( _descriptor.getTemplateString(), EditorFactories.wrapControlFactory( chooser ), params );
    }
}

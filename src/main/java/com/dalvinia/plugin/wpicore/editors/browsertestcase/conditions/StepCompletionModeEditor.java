/*
 * Presents step completion modes as selectable choices for a step completion model. The
 * constructor is private, so NONE is the only instance. Its display name and editor template come
 * from a text resource keyed by the mode, and its editor has no sub-editors.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.conditions;

import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.TranslatableTemplate;
import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.Choosable;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.EditableChoice;
import com.dalvinia.realbrowsers.model.steps.StepCompletionMode;
import com.dalvinia.realbrowsers.model.steps.StepCompletionModel;

import java.util.ArrayList;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Represents the step completion modes that are available to the user for selection
 */
public class StepCompletionModeEditor implements EditableChoice<StepCompletionModel>, Choosable<StepCompletionModel>
{
    /**
     * Shared singleton; ConditionEditor2 adds this same object to every step-completion
     * multiplexer it builds.
     */
    public static final StepCompletionModeEditor NONE = new StepCompletionModeEditor( StepCompletionMode.NONE );

    private StepCompletionMode _mode;

    private StepCompletionModeEditor( StepCompletionMode m )
    {
        _mode = m;
    }

    public boolean recognize( Object other )
    {
        // Only a model whose mode is identical to this instance's mode is claimed.
        if( !(other instanceof StepCompletionModel)) return false;
        StepCompletionModel this_choice = (StepCompletionModel)other;
        
        if( this_choice.getMode() == _mode ) return true;
        
        return false;
    }

    public String getName()
    {
        return TranslatableTemplate.getTitleString( getTemplateString() );
    }

    private String getTemplateString()
    {
        // The key is the class-name prefix followed by the mode's string form, so each mode needs
        // its own text entry.
        return TextFactory.getText( "StepCompletionModeEditor." + _mode );
    }

    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }

    public StepCompletionModel create( Object other )
    {
        // The previous selection is ignored. The default branch cannot be reached through this
        // class, because NONE is the only instance.
        switch( _mode )
        {
        case NONE:
            return StepCompletionModel.none();
            
        default:
            throw new UnsupportedOperationException( "unreachable code" );
        }
    }

    public EditorFactory<StepCompletionModel> getEditorFactory( ControlFactory chooser )
    {
        // The empty parameter list means the template gets no nested editors.
        return new TranslatableEditorFactory<StepCompletionModel>( getTemplateString(), EditorFactories.wrapControlFactory( chooser ), new ArrayList<EditorFactory<StepCompletionModel>>() );
    }

}

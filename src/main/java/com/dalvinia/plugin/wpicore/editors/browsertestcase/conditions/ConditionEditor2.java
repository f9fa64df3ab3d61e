/*
 * Assembles choice-driven editors for conditions from a fixed set of element and comparison
 * choices. Both public factories build a new multiplexer on each call and fill it through
 * addStandardChoices. The step-completion variant first adds the shared NONE choice and then
 * targets the result at the model's CONDITION property through a sub-editor. All comparison
 * choices added in one call share a single data-source editor context, while element choices take
 * the repository and testcase directly.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.conditions;

import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.ChoiceMultiplexer;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.conditions.ElementConditionDescriptor;
import com.dalvinia.realbrowsers.model.conditions.comparison.BinaryComparisons;
import com.dalvinia.realbrowsers.model.steps.StepCompletionModel;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

/**
 * Factory class for creating Condition editors
 */
public class ConditionEditor2
{
    /**
     * Returns an editor appropriate for editing a step completion mode
     */
    public static EditorFactory<StepCompletionModel> createStepCompletionModelEditorFactory( Repository repo, SteppedTestcase testcase )
    {
        // NONE is added before the standard choices, so it comes first in the multiplexer's add
        // order.
        ChoiceMultiplexer<Condition> choices = new ChoiceMultiplexer<>();
        choices.add( StepCompletionModeEditor.NONE );
        addStandardChoices( choices, repo, testcase );
        // Wrapping in a sub-editor points the choice editor at the CONDITION property of the step
        // completion model.
        return new SubEditorFactory<>( StepCompletionModel.CONDITION, choices.getEditorFactory() );
    }

    /**
     * Returns a fairly generic editor for creating conditions
     */
    public static EditorFactory<Condition> createConditionEditorFactory( Repository repo, SteppedTestcase testcase )
    {
        ChoiceMultiplexer<Condition> choices = new ChoiceMultiplexer<>();
        addStandardChoices( choices, repo, testcase );
        return choices.getEditorFactory();
    }

    /**
     * Adds some standard choices to the conditional editor
     */
    private static void addStandardChoices( ChoiceMultiplexer<Condition> choices, Repository repo, SteppedTestcase testcase )
    {
        // Built anew on each call and shared by all six comparison editors below. The entry list
        // is selected by the CONTEXTLESS and REAL_BROWSER attributes.
        DatasourceEditorInitializationContext ds_context
                = new DatasourceEditorInitializationContext( repo, testcase, DataSourceEditorEntries.byAttributes(
                DataSourceEditorEntry.Attribute.CONTEXTLESS, DataSourceEditorEntry.Attribute.REAL_BROWSER ), false );

        // Eight element choices: clickable, exists, selected and visible, each followed by its
        // negated descriptor.
        choices.add( new ElementConditionEditor2( ElementConditionDescriptor.CLICKABLE, repo, testcase ));
        choices.add( new ElementConditionEditor2( ElementConditionDescriptor.NOT_CLICKABLE, repo, testcase ));
        choices.add( new ElementConditionEditor2( ElementConditionDescriptor.EXISTS, repo, testcase ));
        choices.add( new ElementConditionEditor2( ElementConditionDescriptor.NOT_EXISTS, repo, testcase ));
        choices.add( new ElementConditionEditor2( ElementConditionDescriptor.SELECTED, repo, testcase ));
        choices.add( new ElementConditionEditor2( ElementConditionDescriptor.NOT_SELECTED, repo, testcase ));
        choices.add( new ElementConditionEditor2( ElementConditionDescriptor.VISIBLE, repo, testcase ));
        choices.add( new ElementConditionEditor2( ElementConditionDescriptor.NOT_VISIBLE, repo, testcase ));
        // Six comparison choices: EQUAL, CONTAINS and MATCHES_REGEX, each once plain and once
        // inverted, which recognize tells apart by the flag.
        choices.add( new ComparisonConditionEditor( BinaryComparisons.EQUAL, false, repo, testcase, ds_context ));
        choices.add( new ComparisonConditionEditor( BinaryComparisons.EQUAL, true, repo, testcase, ds_context ));
        choices.add( new ComparisonConditionEditor( BinaryComparisons.CONTAINS, false, repo, testcase, ds_context ));
        choices.add( new ComparisonConditionEditor( BinaryComparisons.CONTAINS, true, repo, testcase, ds_context ));
        choices.add( new ComparisonConditionEditor( BinaryComparisons.MATCHES_REGEX, false, repo, testcase, ds_context ));
        choices.add( new ComparisonConditionEditor( BinaryComparisons.MATCHES_REGEX, true, repo, testcase, ds_context ));
    }
}

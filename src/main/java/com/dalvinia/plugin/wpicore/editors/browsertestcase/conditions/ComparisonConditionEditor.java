/*
 * Offers one kind of comparison condition, set by a comparison and an inversion flag, as a choice
 * in a choice-based editor. recognize claims existing conditions of exactly that kind. create
 * builds a new one and carries over the operands of the previous selection. getEditorFactory
 * produces a templated editor with one data-source sub-editor per side, and both sub-editors are
 * built from the same context passed in.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.conditions;

import com.webperfcenter.util.TranslatableTemplate;
import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.EditableChoice;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.InlineDatasourceEditorFactory;
import com.dalvinia.realbrowsers.model.conditions.comparison.BinaryComparison;
import com.dalvinia.realbrowsers.model.conditions.comparison.ComparisonCondition;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;

import org.eclipse.jface.resource.ImageDescriptor;

public class ComparisonConditionEditor implements EditableChoice<ComparisonCondition>
{
    /**
     * Compared by reference in recognize, so a condition matches only if it holds this very
     * comparison object.
     */
    private final BinaryComparison _comparison;
    private final boolean _is_inverted;
    private final Repository _repo;
    private final ITestcase _testcase;
    private final DatasourceEditorInitializationContext _data_source_editor_context;

    public ComparisonConditionEditor(BinaryComparison comparison, boolean is_inverted, Repository repo, ITestcase testcase, DatasourceEditorInitializationContext data_source_editor_context)
    {
        _comparison = comparison;
        _is_inverted = is_inverted;
        _repo = repo;
        _testcase = testcase;
        _data_source_editor_context = data_source_editor_context;
    }

    public String getName()
    {
        return TranslatableTemplate.getTitleString( _comparison.getTranslatableString( _is_inverted ));
    }

    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }

    /**
     * When switching from another comparison choice, previous is the old condition and its
     * operands are kept, so changing an EQUAL condition to an inverted CONTAINS keeps both sides.
     * Any other previous value, null included, gets new fixed-value sources.
     */
    public ComparisonCondition create( Object previous )
    {
        DataSource rhs = new FixedValueSource( DataSourceInitializer.createUserInitiatedContext(), "" );
        DataSource lhs = new FixedValueSource( DataSourceInitializer.createUserInitiatedContext(), "" );

        if( previous instanceof ComparisonCondition )
        {
            rhs = ((ComparisonCondition) previous).getRHS();
            lhs = ((ComparisonCondition) previous).getLHS();
        }

        ComparisonCondition value = new ComparisonCondition( _comparison, lhs, rhs );
        // The flag is applied after construction, so the result always carries this choice's
        // inversion, not the previous condition's.
        value.setInverted( _is_inverted );
        return value;
    }

    public boolean recognize( Object this_choice )
    {
        if( !(this_choice instanceof ComparisonCondition) ) return false;
        ComparisonCondition condition = (ComparisonCondition)this_choice;
        // Both parts must match: an inverted EQUAL condition is claimed only by the editor built
        // with EQUAL and true, not by the plain EQUAL one.
        if( condition.getComparison() == _comparison && condition.isInverted() == _is_inverted ) return true;

        return false;
    }

    public EditorFactory<ComparisonCondition> getEditorFactory( ControlFactory switcher )
    {
        ArrayList<EditorFactory<ComparisonCondition>> params = new ArrayList<>();
        // The left side is listed before the right, and each side gets its own inline data-source
        // editor factory.
        params.add( new SubEditorFactory( ComparisonCondition.LEFT_HAND_SIDE, new InlineDatasourceEditorFactory<>( _data_source_editor_context )));
        params.add( new SubEditorFactory( ComparisonCondition.RIGHT_HAND_SIDE, new InlineDatasourceEditorFactory<>( _data_source_editor_context )));

        return new TranslatableEditorFactory<>( _comparison.getTranslatableString( _is_inverted), EditorFactories.wrapControlFactory( switcher ), params );
    }
}

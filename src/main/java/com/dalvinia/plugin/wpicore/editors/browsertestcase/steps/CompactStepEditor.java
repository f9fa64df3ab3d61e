/*
 * Provides the base for compact editors of one browser test step, and a factory that picks the
 * subclass matching the step's action. Each subclass builds a TranslatableEditorFactory in its
 * constructor from a template, the action-type chooser and its parameter sub-editors, then passes
 * the resulting control to setEditor. Edits in those child editors reach getChangeListener, then
 * notifyChanged, which forwards them to the listeners registered through addChangeListener and
 * re-lays out the control. Setting a value re-sends the hints with the repository, testcase and
 * current step added, so nested editors receive them.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.GettableEditor;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.ActionTypeEditorFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.StepDisplayContext;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.conditions.ConditionEditor2;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.locators.ElementLocatorEditors;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntries;
import com.dalvinia.plugin.wpicore.editors.transaction.DataSourceEditorEntry;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorInitializationContext;
import com.dalvinia.plugin.wpicore.editors.transaction.InlineDatasourceEditorFactory;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.realbrowsers.model.actions.BackAction;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.DoubleClickElementAction;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.ExecuteScriptAction;
import com.dalvinia.realbrowsers.model.actions.ExtractAction;
import com.dalvinia.realbrowsers.model.actions.ForwardAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.HoverAction;
import com.dalvinia.realbrowsers.model.actions.MoveMouseAction;
import com.dalvinia.realbrowsers.model.actions.ScriptedAction;
import com.dalvinia.realbrowsers.model.actions.SelectFrameAction;
import com.dalvinia.realbrowsers.model.actions.SelectOptionAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public abstract class CompactStepEditor extends GettableEditor<Step>
{
	public CompactStepEditor(Repository repo, SteppedTestcase testcase)
	{
		super(null); // Pass the input initializer to setEditor after it is constructed
		_repo = repo;
		_testcase = testcase;
	}

	@Override
	public void setValue(Step step)
	{
		super.setValue(step);
		// Runs after super.setValue, so the Step hint added in hint() is the new value; calling it
		// first would publish the previous step.
		hint(getHints());
	}

	@Override
	public void hint(Map<String, Object> hints)
	{
		// Copies the incoming map so the puts below never change the caller's map; keys are the
		// toString of each class object, so any reader must build its key the same way.
		hints = new HashMap<String, Object>(hints);

		hints.put(Repository.class.toString(), _repo);
		hints.put(SteppedTestcase.class.toString(), _testcase);
		// Before the first setValue this puts the current (possibly null) value; HashMap accepts
		// null values.
		hints.put(Step.class.toString(), getValue());

		super.hint(hints);
	}

	/**
	 * Each subclass answers by testing the type of the step's action, or its descriptor in the
	 * generic case.
	 */
	public abstract boolean canEdit(Step step);

	public static CompactStepEditor createEditor(Composite parent, Step step, StepDisplayContext context)
	{
		// The first matching test wins, so the order decides which editor a step gets. MoveMouse
		// and Hover share one editor, and Back and Forward get a generic editor with a fixed
		// descriptor. Widening to Object keeps each instanceof compilable whatever getAction's
		// declared type is. A null action fails every test and falls to the else branch.
		if(step.getAction() instanceof GotoUrlAction)							return new CompactGotoUrlEditor(parent, context.getRepository(), context.getTestcase());
		else if(((Object)step.getAction()) instanceof ThinkAction)				return new CompactThinkEditor(parent, context.getRepository(), context.getTestcase());
		else if(step.getAction() instanceof ClickElementAction)					return new CompactClickEditor(parent, context.getRepository(), context.getTestcase());
		else if(((Object)step.getAction()) instanceof DoubleClickElementAction)	return new CompactDoubleClickEditor(parent, context.getRepository(), context.getTestcase());
		else if(((Object)step.getAction()) instanceof EnterTextAction)			return new CompactTypeTextEditor(parent, context.getRepository(), context.getTestcase());
		else if(((Object)step.getAction()) instanceof SelectFrameAction)		return new CompactSelectFrameEditor(parent, context.getRepository(), context.getTestcase());
		else if(((Object)step.getAction()) instanceof SelectOptionAction)		return new CompactSelectOptionEditor(parent, context.getRepository(), context.getTestcase());
		else if(((Object)step.getAction()) instanceof MoveMouseAction ||
				((Object)step.getAction()) instanceof HoverAction)				return new CompactMoveMouseEditor(parent, context.getRepository(), context.getTestcase());
		else if(((Object)step.getAction()) instanceof VerifyAction)				return new CompactVerifyEditor(parent, context.getRepository(), context.getTestcase());
		else if(((Object)step.getAction()) instanceof BackAction)				return new GenericStepEditor(parent, context.getRepository(), context.getTestcase(), StepDescriptor.BACK);
		else if(((Object)step.getAction()) instanceof ForwardAction)			return new GenericStepEditor(parent, context.getRepository(), context.getTestcase(), StepDescriptor.FORWARD);
		else if(((Object)step.getAction()) instanceof ExecuteScriptAction)		return new CompactInjectScriptEditor(parent, context.getRepository(), context.getTestcase());
		else if(((Object)step.getAction()) instanceof ExtractAction)			return new CompactExtractEditor(parent, context.getRepository(), context.getTestcase());
		else if(((Object)step.getAction()) instanceof ScriptedAction)			return new CompactExecuteScriptEditor(parent, context.getRepository(), context.getTestcase());
		else
		{
			// Any other action, a null one included, gets a parameterless editor whose descriptor
			// is looked up from the step itself.
			StepDescriptor descriptor = StepDescriptor.getDescriptor(step);
			return new GenericStepEditor(parent, context.getRepository(), context.getTestcase(), descriptor);
		}
	}
	/**
	 * Set once by the constructor; used by hint() and by the datasource and locator factories.
	 */
	private Repository _repo;
	private SteppedTestcase _testcase;

	/**
	 * Views the step through its descriptor. get reads the step's current descriptor, and set
	 * builds the step returned by the chosen descriptor's create, so picking another type in this
	 * sub-editor yields the step that create produced. The list of choices comes from
	 * ActionTypeEditorFactory for the given descriptor.
	 */
	public EditorFactory<Step> createActionTypeEditor(final StepDescriptor descriptor)
	{
		return new SubEditorFactory<Step, StepDescriptor>(new Selector<Step, StepDescriptor>()
		{
			@Override
			public StepDescriptor get(Step e)
				{ return StepDescriptor.getDescriptor(e); };

			@Override
			public Step set(Step step, StepDescriptor new_browser_action)
			{
				return new_browser_action.create(step);
			}
		}, ActionTypeEditorFactory.create(descriptor));
	}

	protected EditorFactory<DataSource<RealBrowser>> getDatasourceEditorFactory()
	{
		// Offers only datasource entries carrying both the CONTEXTLESS and REAL_BROWSER
		// attributes, built with this editor's repository and testcase.
		return new InlineDatasourceEditorFactory<RealBrowser>(new DatasourceEditorInitializationContext(_repo, _testcase, DataSourceEditorEntries.byAttributes(DataSourceEditorEntry.Attribute.CONTEXTLESS, DataSourceEditorEntry.Attribute.REAL_BROWSER), false));
	}

	public EditorFactory<Duration> getDurationEditorFactory()
	{
		// Returns one shared static factory, not a new one per editor.
		return DurationWidget.FACTORY;
	}

	public EditorFactory<ElementLocator> getLocatorEditorFactory()
	{
		return ElementLocatorEditors.createLocatorEditorFactory(_repo, _testcase);
	}

	public final void addChangeListener(ChangeListener<Modification<Step>> listener)
	{
		// Registers the listener on the same dispatcher that backs _listener, so notifyChanged
		// reaches it.
		_listener_manager.addTarget(listener);
	}

	protected final void notifyChanged(Modification<Step> modification)
	{
		// Listeners hear of the change first; only then is the control re-laid out, and only when
		// it is a Composite, so children whose size changed with the new value are placed again.
		_listener.changed(modification);

		if(getControl() instanceof Composite)
		{
			Composite c = (Composite)getControl();
			c.layout();
		}
	}

	public ChangeListener<Modification<Step>> getChangeListener()
	{
		// A new wrapper on each call; subclasses pass it to createControl so child edits run
		// notifyChanged, including its re-layout.
		return new ChangeListener<Modification<Step>>()
		{
			@Override
			public void changed(Modification<Step> modification)
			{
				notifyChanged(modification);
			}
		};
	}

	/**
	 * Get the condition editor specific to the application.
	 */
	public static EditorFactory<Condition> getConditionEditorFactory(Repository repo, SteppedTestcase testcase)
	{
		return ConditionEditor2.createConditionEditorFactory(repo, testcase);
	}

	/**
	 * Field initializers run after super(null) returns but before the constructor body, so both
	 * fields exist by the time a subclass constructor calls getChangeListener.
	 */
	private MethodDispatcher _listener_manager = new MethodDispatcher(ChangeListener.class);
	/**
	 * The dispatcher's ChangeListener implementation; notifyChanged calls it, and
	 * addChangeListener adds targets to the same dispatcher.
	 */
	protected ChangeListener<Modification<Step>> _listener = (ChangeListener)MethodDispatcher.getImplementation(_listener_manager);
}

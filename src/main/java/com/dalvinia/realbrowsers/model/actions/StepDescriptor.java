/*
 * A catalogue of step kinds, each tying an action class to a factory for it. It serves three
 * paths: listing the kinds the user can choose (all but UNKNOWN), finding the kind of an existing
 * step or action by exact class, and converting a step to another kind while carrying over the
 * settings both kinds share. Descriptions and editor templates come from TextFactory under keys
 * built from the constant name.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.webperfcenter.util.TextFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** The kinds of step the user can choose, each with its text and the action it makes. */
public enum StepDescriptor {
	/**
	 * Stands for a step with no action or an unlisted action class; its null factory is never
	 * called, since create returns early for it.
	 */
	UNKNOWN(null, null),
	GOTO(GotoUrlAction.class, GotoUrlAction::new),
	CLICK(ClickElementAction.class, ClickElementAction::new),
	DOUBLE_CLICK(DoubleClickElementAction.class, DoubleClickElementAction::new),
	TYPE(EnterTextAction.class, EnterTextAction::new),
	SELECT_OPTION(SelectOptionAction.class, SelectOptionAction::new),
	SELECT_FRAME(SelectFrameAction.class, SelectFrameAction::new),
	MOVE_MOUSE(MoveMouseAction.class, MoveMouseAction::new),
	HOVER(HoverAction.class, HoverAction::new),
	THINK(ThinkAction.class, ThinkAction::new),
	VERIFY(VerifyAction.class, VerifyAction::new),
	BACK(BackAction.class, BackAction::new),
	FORWARD(ForwardAction.class, ForwardAction::new),
	EXECUTE_SCRIPT(ScriptedAction.class, ScriptedAction::new),
	INJECT_SCRIPT(ExecuteScriptAction.class, ExecuteScriptAction::new),
	EXTRACT(ExtractAction.class, ExtractAction::new);

	private final Class<? extends Action> _action_class;
	private final Supplier<? extends Action> _factory;

	private StepDescriptor(Class<? extends Action> action_class, Supplier<? extends Action> factory) {
		_action_class = action_class;
		_factory = factory;
	}

	/** @return every kind the user can choose */
	public static List<StepDescriptor> getCurrentDescriptors() {
		List<StepDescriptor> descriptors = new ArrayList<StepDescriptor>();
		// The list keeps declaration order.
		for (StepDescriptor descriptor : values())
			if (descriptor != UNKNOWN)
				descriptors.add(descriptor);
		return descriptors;
	}

	public static StepDescriptor getDescriptor(Step step) {
		// A step without an action counts as UNKNOWN, which also keeps the action lookup from
		// dereferencing null.
		return step.getAction() == null ? UNKNOWN : getDescriptor(step.getAction());
	}

	static StepDescriptor getDescriptor(Action action) {
		for (StepDescriptor descriptor : values())
			if (descriptor._action_class == action.getClass())
				return descriptor;
		return UNKNOWN;
	}

	public String getDescription() {
		// The key is "StepDescriptor." plus the constant name, for example
		// StepDescriptor.DOUBLE_CLICK.
		return TextFactory.getText("StepDescriptor." + name());
	}

	/** @return the template of the step's editor: its text with the places of its fields */
	public String getTranslatableTemplate() {
		return TextFactory.getText("StepDescriptor." + name() + ".template");
	}

	/** @return the key of the kind's icon; no kind has its own icon */
	public String getImageKey() {
		return null;
	}

	/**
	 * Turns a step into one of this kind. The step keeps its id, description and breakpoint, and
	 * the new action keeps the element and the text of the old one where it has them.
	 */
	public Step create(Step step) {
		// A step already of this kind is returned as is, with nothing duplicated.
		if (this == UNKNOWN || (step.getAction() != null && step.getAction().getClass() == _action_class))
			return step;
		Action action = _factory.get();
		Action old = step.getAction();
		// For example, CLICK to HOVER keeps the locator and GOTO to EXTRACT keeps the datasource,
		// while TYPE to GOTO keeps neither, because EnterTextAction is no SourceAction.
		if (old instanceof ElementAction && action instanceof ElementAction)
			((ElementAction) action).setLocator(((ElementAction) old).getLocator());
		if (old instanceof SourceAction && action instanceof SourceAction)
			((SourceAction) action).setDatasource(((SourceAction) old).getDatasource());
		if (step instanceof SingleActionStep) {
			// setAction and touch go to the duplicate, not to the argument.
			SingleActionStep changed = (SingleActionStep) step.duplicate();
			changed.setAction(action);
			changed.touch();
			return changed;
		}
		// Any other kind of step is replaced by a new SingleActionStep that carries only the new
		// action.
		return new SingleActionStep(action);
	}
}

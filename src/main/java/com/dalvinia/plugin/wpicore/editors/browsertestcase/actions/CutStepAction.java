/*
 * Cuts, copies or deletes the steps selected in a stepped testcase; a Mode supplies the label, the
 * icon, and whether to copy, delete or both. Copy and cut are first offered to widget-specific
 * clipboard handling. If that does not take them, the static run copies each step of the
 * simplified selection to the clipboard under the step transfer and/or deletes the selection
 * through a ModifyStepsOperation.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.SteppedTestcaseEditor;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.workbench.actions.WidgetSpecificClipboardActions;
import com.dalvinia.realbrowsers.model.steps.Step;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class CutStepAction extends SteppedTestcaseSelectionListenerAction
{
	public enum Mode
	{
		CUT,

		COPY,

		DELETE;

		public String getText()
		{
			switch (this)
			{
				case CUT :
				{
					return TextFactory.getText("Cut");
				}
				case COPY :
				{
					return TextFactory.getText("Copy");
				}
				case DELETE :
				{
					return TextFactory.getText("Delete");
				}
			}
			// Java does not treat a switch over an enum without default as exhaustive, so this
			// throw satisfies the compiler after the returns above.
			throw new IllegalStateException("Unreachable.");
		}

		public String getIcon()
		{
			switch (this)
			{
				case CUT :
				{
					return ISharedImages.IMG_TOOL_CUT;
				}
				case COPY :
				{
					return ISharedImages.IMG_TOOL_COPY;
				}
				case DELETE :
				{
					return ISharedImages.IMG_TOOL_DELETE;
				}
			}
			throw new IllegalStateException("Unreachable.");
		}

		/**
		 * CUT is the only mode for which both shouldCopy and shouldDelete are true; COPY only
		 * copies and DELETE only deletes.
		 */
		public boolean shouldCopy()
		{
			switch (this)
			{
				case CUT :
				case COPY :
					return true;
			}
			return false;
		}

		public boolean shouldDelete()
		{
			switch (this)
			{
				case DELETE :
				case CUT :
					return true;
			}
			return false;
		}
	}

	/**
	 * The name replaces the mode's default label, while the icon still comes from the mode.
	 */
	public CutStepAction(String name, Mode mode)
	{
		super(name);

		_mode = mode;

		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(mode.getIcon()));
	}

	public CutStepAction(Mode mode)
	{
		super(mode.getText());

		_mode = mode;

		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(mode.getIcon()));
	}

	/**
	 * Enabled only when the base class accepts the selection and it holds at least one step.
	 */
	public boolean updateSelection(IStructuredSelection selection)
	{
		if (!super.updateSelection(selection))
		{
			return false;
		}

		boolean result = getSteppedTestcaseSelection().getSteps().size() > 0;

		return result;
	}

	/**
	 * Returns each step's copy() result, in selection order, as an array that can be placed on the
	 * clipboard.
	 */
	private static Step[] cloneSteps(BrowserTestcaseSelection stepped_testcase_selection)
	{
		List<Step> steps = stepped_testcase_selection.getSteps();

		Step[] result = new Step[steps.size()];

		for (int i = 0; i < steps.size(); i++)
		{
			result[i] = steps.get(i).copy();
		}

		return result;
	}

	/**
	 * When a widget-specific COPY or CUT commit returns true, the widget has handled it and the
	 * step operation is skipped; DELETE always goes straight to the step path.
	 */
	public void run()
	{
		if (_mode == Mode.COPY)
		{
			if (WidgetSpecificClipboardActions.COPY.commit())
			{
				return;
			}
		}
		else if (_mode == Mode.CUT)
		{
			if (WidgetSpecificClipboardActions.CUT.commit())
			{
				return;
			}
		}

		run(getSteppedTestcaseSelection(), _mode);
	}

	public static void run(final BrowserTestcaseSelection browser_selection, Mode mode)
	{
		if (mode.shouldCopy())
		{
			final Clipboard clipboard = new Clipboard(PlatformUI.getWorkbench().getDisplay());
			// The clipboard gets the steps of simplify(), while the deletion below uses the full
			// selection.
			clipboard.setContents(new Object[] { cloneSteps(browser_selection.simplify()) }, new Transfer[] { SteppedTestcaseEditor.STEP_TRANSFER });
		}
		// Copying happens first, so the clipboard holds the steps before they are removed.
		if (mode.shouldDelete())
		{
			ModifyStepsOperation.doNow(ModifyStepsOperation.deleteSteps(mode.getText(), browser_selection));
		}
	}

	private final Mode _mode;
}

/*
 * Workbench action that opens the validation wizard on the testcase behind the current selection.
 * selectionChanged keeps a single-testcase selection only if it is not a replay, and enables the
 * action only while one is held. run(IAction) falls back to the active workbench window when init
 * was never called. It then hands the window's shell and the selection's testcase to the static
 * run, which opens a modal WizardDialog and may schedule a refresh.
 */
package com.dalvinia.plugin.wpicore.wizards.validators;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Start the validation wizard
 */
public class OpenValidationWizardAction implements IWorkbenchWindowActionDelegate {

	public void dispose() {
		_window = null;
		_selection = null;
	}

	public void init(IWorkbenchWindow window) {
		_window = window;
	}

	public static void run(Shell shell, HTTPTestCase testcase) {
		ValidationWizard wizzy = new ValidationWizard(testcase);

		WizardDialog dlg = new WizardDialog(shell, wizzy);
		int rc = dlg.open();
		// In JFace, 0 is Window.OK after Finish and triggers a refresh soon; 1 (Window.CANCEL) and
		// -1 skip it.
		if ((rc != 1) && (rc != -1)) {
			RefreshManager.getInstance().refreshSoon(shell.getDisplay());
		}
	}

	public void run(IAction action) {
		// The delegate may run before init was called; the active window keeps _window non-null
		// for getShell.
		if (_window == null) {
			init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		}
		// Uses the selection stored by selectionChanged, which enables the action only when one
		// was stored.
		run(_window.getShell(), _selection.getRootOrReplayTestcase());
	}

	public void selectionChanged(IAction action, ISelection selection) {
		ISingleTestcaseElementSelection tcs = null;
		if (selection instanceof ISingleTestcaseElementSelection) {
			tcs = (ISingleTestcaseElementSelection) selection;
			// Replay selections are dropped, so the action is disabled for them.
			if (tcs.isReplay()) {
				tcs = null;
			}
		}
		_selection = tcs;
		action.setEnabled(_selection != null);
	}

	private IWorkbenchWindow _window = null;
	private ISingleTestcaseElementSelection _selection = null;
}

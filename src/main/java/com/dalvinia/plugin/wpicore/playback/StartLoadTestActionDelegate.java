/*
 * Starts a load test for the selected load profile, either at once or at a chosen time, from a
 * toolbar button with a pulldown. checkState enables the action only while the application is
 * idle, one valid profile is selected and the repository is writable. The button goes through
 * run(IAction), which resolves the selection and calls run(profile, repository): each testcase is
 * checked for replay, a StartLoadTestCommand is validated, a mixed-testcase warning may be shown,
 * and the command runs attended. The menu's schedule item instead runs preflight checks,
 * validation and the warning before handing the command to a ScheduledCommandDialog.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.LoadProfileResource;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateAction;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigStatusManager;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.plugin.wpicore.verification.ReplayStatusCheck;
import com.dalvinia.repository.Repository;

import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;
import org.eclipse.ui.PlatformUI;

public class StartLoadTestActionDelegate extends AppStateAction implements
		IWorkbenchWindowPulldownDelegate2, SelectionListener {
	/**
	 * Public identifier of this action; not read within this class.
	 */
	public static final String ID = "com.dalvinia.plugin.wpicore.playback.StartLoadTestAction";

	/**
	 * Built on the first getMenu(Control) call and reused afterwards.
	 */
	private Menu _toolbar_menu;

	private MenuItem _scheduled_item;

	private MenuItem _loadtest_item;

	@Override
	public void run(IAction action) {
		// Undo history is cleared before anything else, so it is dropped even when the later
		// checks return early.
		NavigatorUtils.clearUndoHistory();
		super.run(action);

		// Only start a load test when the application is idle
		AppState state = getState();
		// Any state other than IDLE only logs and returns, with no message to the user.
		if (!state.equals(AppState.IDLE)) {
			Debug.log.out("StartLoadTestAction.run() - tried to start a load test when not idle.  AppState: " + state);
			return;
		}

		ISelection selection = getSelection();
		// resolveSingular may turn the raw selection into a LoadProfileSelection; any other result
		// takes the else branch and shows the no-selection error.
		selection = PeltaNorSelections.resolveSingular(selection);
		if (selection instanceof LoadProfileSelection) {
			LoadProfileSelection profile_selection = (LoadProfileSelection) selection;
			LoadProfile profile = profile_selection.getLoadProfile();
			Repository repository = profile_selection.getRepository();
			// A selection holding no profile shows the same error as a wrong selection type.
			if (profile == null) {
				Debug
						.log
						.out("StartLoadTestAction.run() - null profile in selection: "
								+ selection);
				MessageDialog.openError(getWindow().getShell(), TextFactory
						.getText("StartLoadTestAction.no_selection.title"),
						TextFactory
								.getText("StartLoadTestAction.no_selection.message"));
				return;
			}
			run(profile, repository);
		} else {
			Debug
					.log
					.out("StartLoadTestAction.run() - StartLoadTest selected, but should not have been enabled due to selection type: "
							+ selection);
			MessageDialog.openError(getWindow().getShell(), TextFactory
					.getText("StartLoadTestAction.no_selection.title"),
					TextFactory
							.getText("StartLoadTestAction.no_selection.message"));
		}
	}

	public void run(LoadProfile profile, Repository repository) {
		// check the profile for replayability
		List<LoadProfileEntry> entries = profile.getEntries();
		ListIterator<LoadProfileEntry> iter = entries.listIterator();
		while (iter.hasNext()) {
			// The first testcase that fails validToReplay ends the run with no command created; a
			// profile with no entries passes this loop.
			if (!ReplayStatusCheck.validToReplay(iter.next().getITestcase(), repository)) {
				return;
			}
		}

		StartLoadTestCommand command = new StartLoadTestCommand(profile,
				repository, getWindow());
		// A false result from validate stops here, before the mixed-testcase warning is shown.
		boolean ok_to_continue = command.validate();
		if(!ok_to_continue) return;

		noticeMixedLoadTests(profile);

		// false marks an attended run, unlike the scheduled path, where ScheduledCommandDialog
		// passes true when its countdown ends.
		command.run(false);
	}

	private void noticeMixedLoadTests(LoadProfile profile) {
		// if there are both browser and http testcases, warn the user
		if (profile.includesBrowserTestcases() && profile.includesHTTPTestcases()) {
			Shell sh = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
			MessageDialog.openWarning(sh, TextFactory
					.getText("StartLoadTestAction.mixed_load_test_warning.title"),
					TextFactory
							.getText("StartLoadTestAction.mixed_load_test_warning.message"));
		}
	}

	@Override
	public void checkState(AppState state, ISelection selection) {
		IAction action = getAction();
		if (action != null) {
			if (state.equals(AppState.IDLE)) {
				LoadProfile profile = null;
				if (selection instanceof LoadProfileSelection) {
					profile = ((LoadProfileSelection)selection).getLoadProfile();
				} else if (selection instanceof IStructuredSelection) {
					IStructuredSelection structured = (IStructuredSelection)selection;
					// A selection of zero or several elements leaves profile null, so the action
					// is disabled.
					if (structured.size() == 1) {
						Object element = structured.getFirstElement();
						if (element instanceof LoadProfile) {
							profile = (LoadProfile)element;
						}
						if (element instanceof LoadProfileResource) {
							profile = ((LoadProfileResource)element).getLoadProfile();
						}
					}
				}
				// Enabling also needs LoadtestConfigStatusManager to accept the profile.
				if (profile != null && LoadtestConfigStatusManager.validToTest(profile)) {
					action.setEnabled(true);
				} else {
					action.setEnabled(false);
				}
			} else {
				action.setEnabled(false);
			}
			// Checked last, so a read-only repository disables the action whatever the state and
			// selection.
			if (_readOnlyRepo) {
				action.setEnabled(false);
			}
			
		}
	}

	private void scheduleTest() {
		ISelection selection = getSelection();
		selection = PeltaNorSelections.resolveSingular(selection);
		if (selection instanceof LoadProfileSelection) {
			LoadProfileSelection profile_selection = (LoadProfileSelection) selection;
			LoadProfile profile = profile_selection.getLoadProfile();
			Repository repository = profile_selection.getRepository();
			
			// run the preflight checks to verify the load profile before
			// you schedule it.
			try {
				// Unlike run(profile, repository), which checks each testcase with validToReplay,
				// scheduling runs a preflight over the whole profile; a failure is reported
				// through handleError and nothing is scheduled.
				TestcasePreparation.preflightForLoadTest(repository, profile);
			} catch (ReplayValidationFailure rvf) {
				ReplayStatusCheck.handleError(rvf);
				return;
			} 
			
			StartLoadTestCommand command = new StartLoadTestCommand(profile,
					repository, getWindow());
			boolean ok_to_continue = command.validate();
			if(!ok_to_continue) return;

			noticeMixedLoadTests(profile);


			// The dialog holds the validated command and runs it unattended when its countdown
			// reaches the chosen time.
			ScheduledCommandDialog schedule_dialog = new ScheduledCommandDialog(getWindow()
					.getShell(), command);
			schedule_dialog.open();
		} else {
			Debug
					.log
					.out("StartLoadTestAction.scheduleTest() - wrong selection type");
		}
	}

	/*
	 * IWorkbenchWindowPulldownDelegate2
	 */

	/**
	 * No menu is attached to the main menu.
	 */
	public Menu getMenu(Menu parent) {
		// Returning null keeps this pulldown out of the main menu bar.
		return null; // Don't attach to main menu
	}

	/**
	 * Create a menu that will be attached to a drop-down button in the toolbar.
	 */
	public Menu getMenu(Control parent) {
		// Later calls return the same menu, so its items and listeners are added only once.
		if (_toolbar_menu != null) {
			return _toolbar_menu;
		}

		// Build the menu, and register for callbacks
		_toolbar_menu = new Menu(parent);
		_loadtest_item = new MenuItem(_toolbar_menu, SWT.NONE);
		_loadtest_item.setText(TextFactory.getText("StartLoadTestAction.menu.loadtest"));
		_loadtest_item.addSelectionListener(this);
		new MenuItem(_toolbar_menu, SWT.SEPARATOR);
		_scheduled_item = new MenuItem(_toolbar_menu, SWT.NONE);
		_scheduled_item.setText(TextFactory.getText("StartLoadTestAction.menu.schedule"));
		_scheduled_item.addSelectionListener(this);
		return _toolbar_menu;
	}

	/*
	 * SelectionListener
	 */

	/**
	 * From SelectionListener, ignored
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * From SelectionListener, to handle widget selections
	 */
	public void widgetSelected(SelectionEvent e) {
		// The event source is compared by identity with the two items built in getMenu(Control).
		if (e.getSource() == _scheduled_item) {
			Debug.log.out("StartLoadTestAction.widgetSelected() - start advanced");
			scheduleTest();
		} else if (e.getSource() == _loadtest_item) {
			Debug.log.out("StartLoadTestAction.widgetSelected() - start loadtest");
			// Passing null reuses the button path; run(IAction) resolves the selection itself.
			run(null);
		}
	}
}

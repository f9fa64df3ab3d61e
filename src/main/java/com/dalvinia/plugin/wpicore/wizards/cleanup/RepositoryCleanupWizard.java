/*
 * Runs an optional backup of a repository and then removes entries the user picks from it. The
 * pages come in a fixed order: the backup page, two selection pages sharing five CleanupSelectors,
 * and a confirmation page, and finishing is allowed only on the confirmation page. The content,
 * replay and data set entry sets are each given the test case selector. performFinish builds a
 * runner on the UI thread that captures the backup file name and all selected entries, then runs
 * it off the UI thread in the container. The runner saves the backup first and removes entries
 * only if the save succeeded. Any error is shown on the last page and keeps the wizard open.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.WpiWizard;
import com.dalvinia.plugin.wpicore.repository.CoreRepoSaveManager;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.repository.RepositorySaveOperation;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.events.GarbageCollectionResponse;
import com.dalvinia.util.DetailedError;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class RepositoryCleanupWizard extends WpiWizard {

	public RepositoryCleanupWizard(final WptRepository repo, final HTTPTestCase testcase, FormToolkitCreator ftc) {
		super();

		Assert.isNotNull(repo);
		_repo = repo;
		_testcase = testcase;

		// Without a supplied creator the wizard makes its own; in both cases dispose passes this
		// wizard to the creator.
		if (ftc == null) ftc = new FormToolkitCreator(this);
		_toolkit_creator = ftc;

		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		_backup_page  = new RepositoryBackupPage("BackupPage", null, _repo); //$NON-NLS-1$
		_backup_page.configureText("RepositoryBackupPage", null, null, null, null); //$NON-NLS-1$
		addPage(_backup_page);

		CleanupSelector tc_selector = new CleanupSelector(new TestcaseCleanupSet(_repo, _testcase));
		// The warning listener is attached inside createControls, right after the content selector
		// has built its controls.
		CleanupSelector response_content_selector = new CleanupSelector(new ContentCleanupEntrySet(tc_selector, _repo, _testcase)) {
			@Override public void createControls(final Composite parent, final FormToolkit toolkit) {
				super.createControls(parent, toolkit);
				attachContentCleanupWarning(this);
			}
		};

		CleanupSelector[] cleanup_selectors_1 = {
				tc_selector,
				response_content_selector,
				new CleanupSelector(new TestResultCleanupEntrySet(_repo))
		};
		CleanupSelector[] cleanup_selectors_2 = {
				new CleanupSelector(new ReplayCleanupEntrySet(tc_selector, _repo, _testcase)),
				new CleanupSelector(new DataSetCleanupEntrySet(tc_selector, _repo))
		};

		_cleanup_page_1 = new RepositoryCleanupItemsPage(_repo, _testcase, _toolkit_creator, cleanup_selectors_1);
		_cleanup_page_2 = new RepositoryCleanupItemsPage(_repo, _testcase, _toolkit_creator, cleanup_selectors_2);

		addPage(_cleanup_page_1);
		addPage(_cleanup_page_2);

		_last_page = new PlainTextWizardPage("RepositoryStartCleanupPage", _toolkit_creator); //$NON-NLS-1$
		_last_page.configureText("RepositoryStartCleanupPage", null, null, new Object[] {_repo.getFilePath()}, null); //$NON-NLS-1$
		addPage(_last_page);
	}

	/**
	 * A selection event with nothing selected is ignored. Otherwise a warning with OK and Cancel
	 * appears, with Cancel (index 1) as the default. Any result other than OK resets the selector.
	 * OK removes this listener from that list, so later selections go unquestioned. The event
	 * source is cast to an SWT List.
	 */
	private static void attachContentCleanupWarning(final CleanupSelector content_selector) {
		content_selector.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent evt) {
				List items = (List) evt.widget;
				if (items.getSelectionCount() <= 0) return;

				MessageDialog dlg = new MessageDialog(items.getShell(), TextFactory.getText("RepositoryCleanupItemsPage.content_warning_title"), //$NON-NLS-1$
						null, TextFactory.getText("RepositoryCleanupItemsPage.content_warning_message"), //$NON-NLS-1$
						MessageDialog.WARNING, new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 1);
				int button = dlg.open();
				if (button != 0) {
					content_selector.reset();
				} else {
					items.removeSelectionListener(this);
				}
			}
		});
	}

	@Override
	public boolean performFinish() {
		// The message is set before the blocking run, so it is visible while the cleanup is in
		// progress.
		_last_page.setMessage(TextFactory.getText("RepositoryCleanupWizard.running"), 1); //$NON-NLS-1$

		String error_message = null;
		try {
			// The runner is built here on the UI thread because its constructor reads widget
			// state, such as the skip box. The run(true, true, ...) call then forks it onto a
			// worker thread and makes it cancelable.
			RepositoryCleanupRunner runner = new RepositoryCleanupRunner();
			getContainer().run(true, true, runner);
			error_message = runner.getErrorMessage();
		} catch (InterruptedException ie) {
			Debug.log.out("RepositoryCleanupWizard.performFinish()", ie); //$NON-NLS-1$
			error_message = TextFactory.getText("RepositoryCleanupWizard.failed", new Object[] {ie.getMessage()}); //$NON-NLS-1$
		} catch (InvocationTargetException ite) {
			Debug.log.out("RepositoryCleanupWizard.performFinish()", ite); //$NON-NLS-1$
			error_message = TextFactory.getText("RepositoryCleanupWizard.failed", new Object[] {ite.getMessage()}); //$NON-NLS-1$
		}

		// Only a clean run registers the dispose listener on the shell; an error message leaves
		// the wizard open, because performFinish then returns false.
		if (error_message != null) {
			_last_page.setErrorMessage(error_message);
		} else {
			getContainer().getShell().addDisposeListener(GarbageCollectionResponse.INSTANCE);
		}

		return error_message == null;
	}


	private class RepositoryCleanupRunner implements IRunnableWithProgress {

		RepositoryCleanupRunner() {
			// A null name means the user skipped the backup.
			_backup_filename = _backup_page.getFileName();
			_error_message = null;

			IWizardContainer container = getContainer();
			IShellProvider sheller;
			// The container is reused as the shell provider when it is one; otherwise its current
			// shell is wrapped. This provider is handed to the save call for its dialogs.
			if (container instanceof IShellProvider) {
				sheller = (IShellProvider) container;
			} else {
				sheller = new SameShellProvider(container.getShell());
			}

			_detail_dialog_sheller = sheller;

			_entries = new ArrayList<CleanupEntry>();
			// Page 1's entries come before page 2's, so removal follows selector order: test
			// cases, content and results first, then replays and data sets.
			_entries.addAll(_cleanup_page_1.getSelectedEntries());
			_entries.addAll(_cleanup_page_2.getSelectedEntries());
		}

		@Override public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			monitor.beginTask(TextFactory.getText("RepositoryCleanupWizard.task" ), IProgressMonitor.UNKNOWN); //$NON-NLS-1$

			// A failed backup skips cleanup entirely, so nothing is removed unless a backup was
			// written or skipped on purpose.
			boolean success = performBackup(monitor);
			if (success) {
				performCleanup(monitor);
			}

			monitor.done();
		}

		private boolean performBackup(final IProgressMonitor monitor) throws InterruptedException {
			if (_backup_filename == null) return true;

			monitor.subTask(TextFactory.getText("RepositoryCleanupWizard.saving")); //$NON-NLS-1$

			RepositorySaveOperation saveop = RepositorySaveOperation.createSaveOperation(_repo, new File(_backup_filename), null, null);
			// The save call returns null on success; otherwise the error's description becomes the
			// wizard's error message.
			DetailedError error = CoreRepoSaveManager.saveAndCatchSerious(_detail_dialog_sheller, saveop);
			if (error != null) {
				_error_message = error.getDescription();
			} else {
				monitor.worked(1);
			}

			return error == null;
		}

		private void performCleanup(final IProgressMonitor monitor) {
			monitor.subTask(TextFactory.getText("RepositoryCleanupWizard.cleaning")); //$NON-NLS-1$
			for (CleanupEntry entry : _entries) {
				// An exception from a removal stops the loop, leaving earlier entries removed; the
				// container reports it as an InvocationTargetException, which performFinish
				// catches.
				entry.remove();
			}

			monitor.worked(1);
		}

		public String getErrorMessage() {
			return _error_message;
		}


		private final IShellProvider _detail_dialog_sheller;
		private final String _backup_filename;
		private final java.util.List<CleanupEntry> _entries;

		/**
		 * Volatile because the worker thread writes this field and the UI thread reads it after
		 * run returns.
		 */
		private volatile String _error_message;

	}

	@Override
	public boolean canFinish() {
		// Cleanup can therefore only start after the user has reached the confirmation page.
		if (getContainer().getCurrentPage() == _last_page) {
			return true;
		}

		return false;
	}

	@Override
	public void dispose() {
		if (_toolkit_creator != null) {
			_toolkit_creator.dispose(this);
		}

		super.dispose();
	}

	final WptRepository _repo;
	private final HTTPTestCase _testcase;
	RepositoryBackupPage _backup_page;
	RepositoryCleanupItemsPage _cleanup_page_1;
	RepositoryCleanupItemsPage _cleanup_page_2;

	private PlainTextWizardPage _last_page;

	private final FormToolkitCreator _toolkit_creator;

}

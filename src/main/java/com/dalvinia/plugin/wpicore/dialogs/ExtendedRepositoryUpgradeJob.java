/*
 * Converts an open repository to the extended format as an Eclipse background job. run can first
 * move the original file aside as a .bak copy, then copies the contents into a new
 * ExtendedWptRepository backed by SimpleFileItemStorage, saves it to the upgrade file, closes the
 * original without saving and opens the new one. A failure at any step is stored in
 * _failure_message, which sets the returned status and chooses between the success and error
 * dialogs that getCompletionAction builds. The result is shown at once when the job ran in a
 * progress dialog; otherwise the job stays in the progress view with that action attached.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.actions.RecentlyUsedSupport;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.repository.storage.SimpleFileItemStorage;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.IProgressConstants;

public class ExtendedRepositoryUpgradeJob extends Job {

    /**
     * save_copy_of_original chooses between keeping the original as a .bak file and deleting it
     * after a successful conversion.
     */
    public ExtendedRepositoryUpgradeJob(WptRepository repo_to_close, Shell shell, boolean save_copy_of_original) {
        super(TextFactory.getText("Repository_Conversion_Progress"));
        _repository = repo_to_close;
        _shell = shell;
        _create_backup = save_copy_of_original;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor)
    {
        // Captured before any move so the same File names the original in the backup, restore and
        // delete steps below; for a source named data.x the backup is data.x.bak in the same
        // folder.
        File existing = _repository.getSource();
        if (_create_backup) {
            try {
                monitor.beginTask(TextFactory.getText("Backing_up_original_file..."), IProgressMonitor.UNKNOWN);
                // move the original file to a copy with a .bak file extension
                FileUtilities.moveDataFile(existing, new File(existing.getParentFile(), existing.getName() + ".bak"));
                monitor.worked(1);
            } catch (IOException e) {
                // A failed backup leaves _failure_message set, which skips the whole conversion,
                // so the original is not converted or deleted without its copy.
                _failure_message = TextFactory.getText("Unable_to_save_backup_file");
                Debug.log.out("ExtendedRepositoryUpgradeJob.run() = " + _failure_message, e);
            }
        }

        if (_failure_message == null) {
            monitor.beginTask(TextFactory.getText("Upgrading_repository_format..."), IProgressMonitor.UNKNOWN);

            // Convert it
            ExtendedWptRepository new_repository = new ExtendedWptRepository(SimpleFileItemStorage.class);
            // The new repository receives the open repository's contents before it is given a
            // source file and saved.
            RepositoryTools.copyContents(_repository, new_repository);

            try {
                new_repository.setSource(ExtendedWptRepository.getUpgradeFile(_repository.getSource()));
                new_repository.save();
                monitor.worked(1);

                // Close the original repository without saving
                RepositoryManager.getInstance().closeWithoutSave(_repository);
                // The old path is recorded as recently closed so it is no longer treated as the
                // open file.
                RecentlyUsedSupport.justClosed(_repository.getFilePath());
                monitor.worked(1);

                // Reopening by the new source path makes the converted file the one the manager
                // holds open.
                RepositoryManager.getInstance().openRepository(new_repository.getSource().toString());
            } catch (Exception e) {
                // Any failure during save, close or reopen moves the .bak file back under the
                // original name; a failed restore is only logged.
                if (_create_backup) {
                    try {
                        FileUtilities.moveDataFile(new File(existing.getParentFile(), existing.getName() + ".bak"), existing);
                    } catch (IOException e1) {
                        Debug.log.out("ExtendedRepositoryUpgradeJob.run() - unable to restore backup!!!", e1);
                    }
                }
                _failure_message = TextFactory.getText("Unable_to_save_converted_repository");
                Debug.log.out("ExtendedRepositoryUpgradeJob.run() = " + _failure_message, e);
            }

            monitor.worked(1);
        }

        // Without a backup the original file is deleted only after the conversion fully succeeded;
        // with a backup it was already renamed, so there is nothing left here to delete.
        if (_failure_message == null && !_create_backup) {
            existing.delete();
        }

        monitor.done();

        // PROPERTY_IN_DIALOG is set by the Eclipse progress service while the job is shown in a
        // modal progress dialog, so the user is still watching and gets the result immediately.
        if (isModal(this)) {
            showResults();
        }
        else {
            // leave it in the progress view so the user can check the results again later
            setProperty(IProgressConstants.KEEP_PROPERTY, Boolean.TRUE);
            setProperty(IProgressConstants.ACTION_PROPERTY, getCompletionAction());
        }
        // Failure returns CANCEL_STATUS rather than an error status; the details reach the user
        // through the completion action's dialog.
        return (_failure_message == null) ? Status.OK_STATUS : Status.CANCEL_STATUS;
    }

    protected Action getCompletionAction() {
        return new Action(TextFactory.getText("Show_Report_Export_Results")) {
            @Override
            public void run() {
                // Read when the action runs, after run has finished, so the dialog reflects the
                // final outcome.
                if (_failure_message == null) {
                    MessageDialog.openInformation(_shell, TextFactory.getText("ExtendedRepositoryUpgradeJob.success"), TextFactory.getText("ExtendedRepositoryUpgradeJob.success_detail"));
                } else {
                    MessageDialog.openError(_shell, TextFactory.getText("ExtendedRepositoryUpgradeJob.failure"), TextFactory.getText("ExtendedRepositoryUpgradeJob.failure_detail", _failure_message));
                }
            }
        };
    }

    public boolean isModal(Job job)
    {
        // The property is null unless the progress service set it, and null counts as not modal.
        Boolean isModal = (Boolean) job.getProperty(IProgressConstants.PROPERTY_IN_DIALOG);

        return (isModal == null) ? false : isModal.booleanValue();
    }

    protected void showResults() {
        // run executes on a job worker thread and SWT dialogs must be opened on the UI thread, so
        // the action is queued there with asyncExec.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run()
            {
                getCompletionAction().run();
            }

        });
    }

    private String _failure_message = null;
    private boolean _create_backup;
    private WptRepository _repository;
    private Shell _shell;
}

/*
 * Runs the wizard that merges agent log files into a load test result. launchWizard first asks for
 * log files and opens the wizard only if at least one was chosen. The wizard has a single
 * MergeSettingsPage. On finish, each page's operations are wrapped in one AgentLogMergeOperation,
 * tagged with the undo context and executed through the operation history on a worker thread.
 * Cancel closes the page's parsers.
 */
package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import com.webperfcenter.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * This class defines the wizard used to merge agent log files into a loadtest result.
 * It encapsulates a single MergeSettingsPage that is the main control for this wizard.
 */
public class ManualMergeWizard extends Wizard {

    public ManualMergeWizard(List<File> files, LoadtestResult target, IOperationHistory ophistory, IUndoContext context) {
        _target = target;
        // A missing target fails at construction time rather than later during finish.
        if (_target == null) {
            // a target loadtest result is required.
            throw new NullPointerException();
        }
        // Needed so getContainer().run in performFinish can show progress for the merge.
        setNeedsProgressMonitor(true);
        _operation_history = ophistory;
        _undo_context = context;
        _files = files;
    }

    @Override
    public void addPages() {
        _page = new MergeSettingsPage(this, _files);
        addPage(_page);
    }

    @Override
    public boolean performCancel() {
        // The parsers are opened by the page and are only closed here on cancel; a successful
        // finish hands them to the operations instead.
        _page.closeParsers();
        return super.performCancel();
    }

    @Override
    public boolean performFinish() {
        // gather up the operations of all of the merge settings pages and execute them
        // as a single undoable operation.
        IWizardPage[] pages = this.getPages();
        final List<IUndoableOperation> ops = new ArrayList<IUndoableOperation>();
        for (IWizardPage page : pages) {
            // The cast holds because addPages adds only MergeSettingsPage instances.
            ops.addAll(((MergeSettingsPage) page).createOperations());
        }
        final IUndoableOperation operation = new AgentLogMergeOperation(ops);
        operation.addContext(_undo_context);

        try {
            // Runs forked and not cancelable. ExecutionException is wrapped in
            // InvocationTargetException because IRunnableWithProgress can only throw that and
            // InterruptedException.
            getContainer().run(true, false, new IRunnableWithProgress() {

                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        _operation_history.execute(operation, monitor, null);
                    }
                    catch (ExecutionException ee) {
                        throw new InvocationTargetException(ee);
                    }
                }
            });
        }
        catch (InvocationTargetException e) {
            Debug.log.out("ManualMergeWizard - ", e);
            _page.setErrorMessage(e.toString());
            // Returning false keeps the wizard open, with the error message shown on the page.
            return false;
        }
        catch (InterruptedException e) {
            Debug.log.out("ManualMergeWizard - ", e);
            _page.setErrorMessage(e.toString());
            return false;
        }

        return true;
    }

    public static void launchWizard(IShellProvider shell, LoadtestResult target, IOperationHistory ophistory, IUndoContext context) {
        // ask for log files; if none are chosen then just return.
        List<File> files = MergeSettingsPage.getMoreLogFiles(shell.getShell());
        // An empty list means the user chose no files, so no wizard is opened.
        if (files.size() > 0) {
            new WizardDialog(shell.getShell(), new ManualMergeWizard(files, target, ophistory, context)).open();
        }
    }

    final IOperationHistory _operation_history;
    private final IUndoContext _undo_context;

    final LoadtestResult _target;
    private final List<File> _files;

    MergeSettingsPage _page;

}

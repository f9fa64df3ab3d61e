/*
 * Performs one undoable structural change by taking elements from an ElementSource and storing
 * them in an ElementDestination; undo rolls back the destination and restores the source. Before
 * the first run it may ask the user whether to drop replays and reset the configuration, when the
 * root testcase has either. It may also ask to switch to the sequential view when the destination
 * recommends it. run applies the user's choices, stores the elements, and reverts the choices if
 * cloning fails. redo repeats run without asking, and undo restores replays and configuration
 * before reverting the elements.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.editors.testcase.ShowSequentialStepsDialog;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorPane;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;
import com.dalvinia.swt.async.AsyncUpdater;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * An atomic operation (supporting undo/redo) for any kind of modification of the structure of the testcase,
 * such as cut/copy/paste/delete
 *
 */
class TestcaseStructuralModificationOperation extends AbstractOperation {

    public TestcaseStructuralModificationOperation(String label, TestcaseEditorPane pane, ElementSource source, ElementDestination destination) {
        super(label);
        Assert.isNotNull(source);
        _source = source;
        Assert.isNotNull(destination);
        _destination = destination;
        Assert.isNotNull(pane);
        _editor = pane;
    }

    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        HTTPTestCase rootTestcase = getRootTestcase();
        // The warning applies only when the testcase has replays or a configuration that the
        // change could invalidate. Otherwise both choice fields stay null, and run treats null as
        // false.
        if (rootTestcase.isConfigured() ||
                !rootTestcase.getReplays().isEmpty()) {
            Shell shell = getShell(info);
            // Without a shell the user cannot approve, so no change is made and a warning status
            // is returned instead.
            if (shell == null)  // no shell to ask the user
                return new Status(IStatus.WARNING, "com.dalvinia.wpicore", "Testcase modification may invalidate replays; user approval not available.");

            TestcaseModificationWarningDialog dialog = new TestcaseModificationWarningDialog(shell, rootTestcase);
            if (dialog.open() != Window.OK)
                return Status.CANCEL_STATUS;
            // The choices are kept on the operation, so redo, which calls run without a dialog,
            // reuses them.
            _remove_replays = dialog.getRemoveReplaysSelected();
            _reset_configuration = dialog.getReconfigureTestcaseSelected();
        }

        if (_destination.isSequentialViewRecommended() && !ShowSequentialStepsDialog.isShowingSequentially(_editor)) {
            ShowSequentialStepsDialog dialog = new ShowSequentialStepsDialog(getShell(info), _editor);
            dialog.setBlockOnOpen(true);
            if (dialog.open() != Window.OK)
                return Status.CANCEL_STATUS;
        }

        // firstTime is true only here; redo passes false to the source's getElements.
        IStatus result = run(true);
        if (result.isOK() && _select_destination_on_execute) {
            // select the stored destination objects asynchronously, after the viewer has been updated
            final Collection<?> selectable = getSelectableDestinationObjects();
            final UrlViewer urlViewer = _editor.getUrlViewer();
            if (!selectable.isEmpty()) {
                AsyncUpdater.asyncIfNotDisposed(urlViewer.getControl(), new Runnable() {
                    public void run() {
                        urlViewer.select(selectable);
                    }
                });
            }
        }
        return result;
    }

    private static Shell getShell(IAdaptable info) {
        Shell shell = null;
        if (info != null)
            shell = info.getAdapter(Shell.class);
        return shell;
    }

    @SuppressWarnings("unchecked")
    private Collection<?> getSelectableDestinationObjects() {
        iComposite[] results = _destination.getStoredElements();
        if (results == null || results.length == 0)
            return Collections.EMPTY_SET;
        List<Object> selectable = new ArrayList<Object>(results.length);
        for (iComposite comp : results) {
            Object obj = comp;
            while (obj instanceof CompositeWrapper) {
                obj = ((CompositeWrapper) obj).getWrappedObject();
            }
            selectable.add(obj);
        }
        return selectable;
    }

    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // the user is not asked again on redo
        return run(false);
    }

    private IStatus run(boolean firstTime) throws ExecutionException {
        HTTPTestCase rootTestcase = getRootTestcase();
        List<HTTPTestCaseReplay> removedReplays = null;
        // Boolean.TRUE.equals treats a null choice, left when no dialog was shown, as false.
        if (Boolean.TRUE.equals(_remove_replays)) {    // remember the old replays,
            List<HTTPTestCaseReplay> replays = rootTestcase.getReplays();
            if (replays.isEmpty())
                _removed_replays = null;
            else {
                // The replays are copied before removal and held only through a SoftReference.
                // Undo can restore them unless the reference has been cleared by then.
                removedReplays = new ArrayList<HTTPTestCaseReplay>(replays);
                _removed_replays = new SoftReference<List<HTTPTestCaseReplay>>(removedReplays);
                rootTestcase.removeAllReplays();
                _editor.refreshReplays();
            }
        }
        if (Boolean.TRUE.equals(_reset_configuration)) {
            // The flag is saved just before it is cleared, so that undo and the failure path below
            // can put it back.
            _old_configuration_state = rootTestcase.isConfigured();
            rootTestcase.setConfigured(false);
        }

        try {
            _destination.storeElements(_source.getElements(firstTime));
        } catch (CloneNotSupportedException cnse) {
            // On a cloning failure, the replay removal and configuration reset done above are
            // reverted, and an error status carrying the exception is returned.
            if (removedReplays != null) {
                rootTestcase.setReplays(removedReplays);
                _editor.refreshReplays();
                _removed_replays = null;
            }
            if (Boolean.TRUE.equals(_reset_configuration))
                rootTestcase.setConfigured(_old_configuration_state);
            return new Status(Status.ERROR, "com.dalvinia.wpicore", cnse.getLocalizedMessage(), cnse);
        }
        return Status.OK_STATUS;
    }

    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        HTTPTestCase rootTestcase = getRootTestcase();
        // A cleared soft reference is only logged. The structure is still restored below, and the
        // replays stay removed.
        if (_removed_replays != null) {
            List<HTTPTestCaseReplay> replays = _removed_replays.get();
            if (replays != null) {
                rootTestcase.setReplays(replays);
                _editor.refreshReplays();
            } else {
                Debug.log.out("TestcaseStructuralModificationOperation.undo - unable to restore cleared replays, will attempt to restore testcase structure.");
            }
            _removed_replays = null;
        }

        // This is set only when a reset happened, so undoing an operation that never reset leaves
        // the configured flag alone.
        if (_old_configuration_state != null)
            rootTestcase.setConfigured(_old_configuration_state);

        // The destination is rolled back before the source is restored, the reverse of run's
        // order.
        _destination.rollback();
        _source.restoreElements();
        return Status.OK_STATUS;
    }

    private HTTPTestCase getRootTestcase() {
        return _editor.getCoreData().testcase;
    }

    public void setSelectDestinationOnExecute(boolean select) {
        _select_destination_on_execute = select;
    }

    private boolean _select_destination_on_execute = true;
    private final ElementSource _source;
    private final ElementDestination _destination;
    private final TestcaseEditorPane _editor;

    private SoftReference<List<HTTPTestCaseReplay>> _removed_replays;
    private Boolean _remove_replays;    // true if the user chose to remove the replays
    private Boolean _reset_configuration;    // true if the user chose to reset the testcase configuration
    private Boolean _old_configuration_state;    // configured state before the reset, restored on undo
}

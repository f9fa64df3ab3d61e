/*
 * Undoable record of a replay-list replacement that has already been made elsewhere, so it is
 * never executed, only undone and redone. The testcase's previous list is held through a
 * Reference, and undo is offered only while that referent is still present. Undo either restores
 * the remembered list, saving the current list and displayed replay for redo, or, if the user
 * agrees in a question dialog, merges the remembered and current replays. The merge choice does
 * not set up redo. Redo puts the saved list back and reselects the replay that was displayed when
 * undo ran.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.TextFactory;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Operation used to track replacement of testcase "replay" lists.
 */
public class ReplaceReplayListOperation extends AbstractOperation {
    
    public ReplaceReplayListOperation (TestcaseEditorPane editor, Reference<List<HTTPTestCaseReplay>> replays) {
        super (TextFactory.getText ("ReplaceReplayListOperation.label")); //$NON-NLS-1$
        _editor_pane = editor;
        _old_replays = replays;
    }

    @Override
    public boolean canExecute() {
        // The replacement exists before this operation does, so it is never executed; execute only
        // returns cancel.
        return false;
    }

    @Override
    public IStatus execute (IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        return Status.CANCEL_STATUS;
    }

    @Override
    public boolean canRedo() {
        // Redo is available only after a restoring undo has saved the list it replaced.
        if (_new_replays != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public IStatus redo (IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        final HTTPTestCase roottc = _editor_pane.getCoreData().testcase;
        roottc.setReplays (_new_replays);
        // Cleared so that redo cannot run twice on the same saved list; canRedo turns false until
        // the next restoring undo.
        _new_replays = null;
        if (_replay_at_undo != null) {
            // Reselects the replay that was displayed before undo, then forgets it.
            _editor_pane.getTestcaseSelection().showReplay (_replay_at_undo);
            _replay_at_undo = null;
        }
        _editor_pane.refreshReplays();
        return Status.OK_STATUS;
    }

    @Override
    public boolean canUndo() {
        // Once the Reference's referent has been cleared, the old list is gone and undo is no
        // longer offered.
        if (_old_replays.get() != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public IStatus undo (IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        final HTTPTestCase roottc = _editor_pane.getCoreData().testcase;
        final List<HTTPTestCaseReplay> remembered_replays = _old_replays.get();
        if (remembered_replays == null) {
            // the remembered replays may have been released since canUndo() was checked
            throw new ExecutionException ("undo no longer available"); //$NON-NLS-1$
        } else {
            Shell shell = null;
            // Without a shell from the adaptable, no question is asked and the plain restore path
            // is taken.
            if (info != null) {
                shell = info.getAdapter (Shell.class);
            }
            final List<HTTPTestCaseReplay> active_replays = roottc.getReplays();
            if ((shell != null) && MessageDialog.openQuestion (
                    shell, 
                    TextFactory.getText ("ReplaceReplayListOperation.replace_title"), //$NON-NLS-1$
                    TextFactory.getText ("ReplaceReplayListOperation.replace_message"))) {  //$NON-NLS-1$
                // keep the remembered replays which are no longer active, in their 
                // remembered order, followed by all active replays, so no data is lost
                final List<HTTPTestCaseReplay> restored_replays = new LinkedList<HTTPTestCaseReplay> (remembered_replays);
                // Example: remembered [A, B, C] and active [B, D]. Removing the active ones leaves
                // [A, C], and appending the active ones gives [A, C, B, D].
                restored_replays.removeAll (active_replays);
                restored_replays.addAll (active_replays);
                roottc.setReplays (restored_replays);
                // Shows the last remembered replay; get(size-1) needs the remembered list to be
                // non-empty.
                _editor_pane.getTestcaseSelection().showReplay (
                        remembered_replays.get (remembered_replays.size()-1));
                _editor_pane.refreshReplays();
            } else {
                // A snapshot of the active list at undo time, which redo later puts back, with the
                // replay displayed at that moment.
                _new_replays = new ArrayList<HTTPTestCaseReplay> (active_replays);
                _replay_at_undo = _editor_pane.getTestcaseSelection().getDisplayedReplay();
                roottc.setReplays (remembered_replays);
                _editor_pane.refreshReplays();
            }
            return Status.OK_STATUS;
        }
    }

    private final TestcaseEditorPane _editor_pane;
    private final Reference<List<HTTPTestCaseReplay>> _old_replays;
    /**
     * Null except between a restoring undo and the following redo.
     */
    private List<HTTPTestCaseReplay> _new_replays;
    private HTTPTestCaseReplay _replay_at_undo;

}

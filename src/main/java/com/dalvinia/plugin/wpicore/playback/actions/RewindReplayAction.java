/*
 * An action that, once enabled, asks the testcase editor that last reported a matching selection
 * to show its testcase. As a selection listener, it records that editor and enables itself only
 * when the selected testcase's status is DONE_REPLAYING. Any other part or selection type disables
 * it.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditor2;
import com.dalvinia.plugin.wpicore.playback.actions.PlaybackSelectionListenerAction.TestcaseSelectionStatus;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Returns the testcase editor to the start of the testcase once replay is done
 */
public class RewindReplayAction extends Action implements ISelectionListener {

    public RewindReplayAction(int size) {
        super(TextFactory.getText("RewindReplayAction.rewind"));
        setToolTipText(TextFactory.getText("RewindReplayAction.rewind.tooltip"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(size, "replay-start.png"));
    }

    @Override
    public void run() {
        rewind(_tc_editor);
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        if (part instanceof TestcaseEditor2 && selection instanceof ISingleTestcaseMultipleElementsSelection) {
            _tc_editor = (TestcaseEditor2) part;

            final TestcaseSelectionStatus v = PlaybackSelectionListenerAction.isTestcaseSelectionViable(
                    (ISingleTestcaseMultipleElementsSelection)selection, AppStateMonitor.getInstance().getState());
            // Under the status rules in PlaybackSelectionListenerAction, this means a replay
            // testcase that the Replayer is not currently paused on, playing or thinking on.
            setEnabled(v == TestcaseSelectionStatus.DONE_REPLAYING);
        } else {
            setEnabled(false);
        }
    }

    /**
     * Kept when a later selection disables the action; run uses whichever editor matched last.
     */
    private TestcaseEditor2 _tc_editor = null;

    /**
     * Shows the testcase of the editor's current selection
     */
    public static void rewind(final TestcaseEditor2 editor) {
        // This uses the editing pane's current testcase selection, not the selection that was
        // passed to selectionChanged.
        editor.getEditingPane().getTestcaseSelection().showTestcase();
    }
}

/*
 * Asks before a structural testcase change, offering checkboxes for removing replays and resetting
 * the configuration, and folds those options and the dialog's action into one remembered int. The
 * constructor reads from the testcase whether it has replays and whether it is configured.
 * addAdditionalControls adds a checkbox only for the case that applies. okPressed copies the
 * checkbox states into fields that the caller reads through the two getters. getActionToRemember
 * and getRememberedAction pack and unpack the options around the action, so replaying a remembered
 * answer also restores the options.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Prompt to ask user whether he really wants to perform this kind of 'destructive' operations that might invalidate his configuration (and the replays he performed with it)
 *
 */
public class TestcaseModificationWarningDialog extends RememberChoiceDialog {
    public TestcaseModificationWarningDialog(Shell shell, HTTPTestCase testcase) {
        super(shell, "c.w.p.w.e.c.TestcaseModificationWarningDialog");
        // Both flags are taken once here, so the checkboxes shown reflect the testcase as it was
        // when the dialog was constructed.
        _has_replays = !testcase.getReplays().isEmpty();
        _was_configured = testcase.isConfigured();
    }

    @Override
    protected void addAdditionalControls(Composite parent, int hIndent) {
        // Each checkbox is created only when its case applies and starts checked. A button that
        // was never created stays null, and okPressed then leaves its option field unchanged.
        if (_has_replays) {
            _remove_replays_button = new Button(parent, SWT.CHECK);
            _remove_replays_button.setText(TextFactory.getText("TestcaseModificationWarningDialog.remove_replays"));
            _remove_replays_button.setSelection(true);
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
            data.horizontalIndent = hIndent;
            _remove_replays_button.setLayoutData(data);
        }

        if (_was_configured) {
            _reconfigure_testcase_button = new Button(parent, SWT.CHECK);
            _reconfigure_testcase_button.setText(TextFactory.getText("TestcaseModificationWarningDialog.reconfigure"));
            _reconfigure_testcase_button.setSelection(true);
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
            data.horizontalIndent = hIndent;
            _reconfigure_testcase_button.setLayoutData(data);
        }
    }

    @Override
    protected int getActionToRemember(int action) {
        // The action is shifted above the low 8 bits, which hold the option flags. For example,
        // action 3 with both options gives 3 << 8 = 768, then 768 | 1 | 2 = 771.
        int result = action << ACTION_DETAIL_BITS;
        if (_remove_replays)
            result |= ACTION_REMOVE_REPLAYS_MASK;
        if (_reconfigure_testcase)
            result |= ACTION_RECONFIGURE_MASK;
        return result;
    }

    @Override
    public int getRememberedAction(int action) {
        // Reverses getActionToRemember. For 771 both flag bits are set, and 771 >>> 8 gives back
        // action 3.
        _remove_replays = (action & ACTION_REMOVE_REPLAYS_MASK) != 0;
        _reconfigure_testcase = (action & ACTION_RECONFIGURE_MASK) != 0;
        return action >>> ACTION_DETAIL_BITS;
    }

    @Override
    protected int getDetailMessageWidth() {
        return 500;
    }

    @Override
    protected void performOkAction() {
        // nothing to do here: the caller reads the selected options after the dialog closes
    }

    @Override
    protected boolean isRememberCancelAllowed() {
        return false;
    }

    @Override
    protected void okPressed() {
        // The selections are copied into plain fields so that the getters still answer after the
        // dialog has closed.
        if (_remove_replays_button != null)
            _remove_replays = _remove_replays_button.getSelection();
        if (_reconfigure_testcase_button != null)
            _reconfigure_testcase = _reconfigure_testcase_button.getSelection();
        super.okPressed();
    }

    public boolean getRemoveReplaysSelected() {
        return _remove_replays;
    }

    public boolean getReconfigureTestcaseSelected() {
        return _reconfigure_testcase;
    }

    private Button _remove_replays_button = null;
    private Button _reconfigure_testcase_button = null;
    private boolean _remove_replays;
    private boolean _reconfigure_testcase;
    private final boolean _has_replays;
    private final boolean _was_configured;

    private static final int ACTION_DETAIL_BITS = 8;
    private static final int ACTION_REMOVE_REPLAYS_MASK = 1;
    private static final int ACTION_RECONFIGURE_MASK = 2;
}

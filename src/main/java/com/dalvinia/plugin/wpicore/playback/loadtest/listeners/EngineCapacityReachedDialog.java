package com.dalvinia.plugin.wpicore.playback.loadtest.listeners;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.DontShowMessageDialog;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * A simple dialog to display that we've reached capacity on an engine (with ability to
 * turn off future warnings of the same nature).
 */
class EngineCapacityReachedDialog extends DontShowMessageDialog {

    /**
     * Standard Constructor
     * @param shell the shell to place the dialog
     */
    public EngineCapacityReachedDialog(Shell shell, boolean initial_ramp) {
        // The string identifies this dialog to DontShowMessageDialog.
        super(shell, "c.w.p.w.p.EngineCapacityReachedDialog");
        _initial_ramp = initial_ramp;
    }

    @Override
    protected String getDefaultMessage() {
        // A limit reached during the initial ramp gets the calibration text instead of the plain
        // capacity-reached text.
        if (_initial_ramp) {
            return TextFactory.getText("EngineCapacityReachedDialog.engine_capacity_calibrating");
        } else {
            return TextFactory.getText("EngineCapacityReachedDialog.engine_capacity_reached");
        }
    }

    @Override
    protected String getDetailedMessage() {
        if (_initial_ramp) {
            return TextFactory.getText("EngineCapacityReachedDialog.engine_capacity_calibrating_explanation");
        } else {
            return TextFactory.getText("EngineCapacityReachedDialog.engine_capacity_reached_explanation");
        }
    }

    @Override
    protected void performOkAction() {
        // Nothing to do
    }

    // =========
    // Dialog methods
    // =========

    @Override
    public Point getInitialSize() {
        // Width is fixed at 500 pixels; -1 is SWT.DEFAULT, so the height is computed to fit the
        // content at that width.
        return getShell().computeSize(500, -1, true);
    }

    private final boolean _initial_ramp;
}

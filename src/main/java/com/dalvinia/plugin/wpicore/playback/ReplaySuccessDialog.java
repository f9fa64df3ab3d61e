/*
 * Shows a replay-success message in a dialog kept under its own settings key, taking the shell
 * from the given provider; OK does nothing extra.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.dalvinia.plugin.wpicore.dialogs.DontShowMessageDialog;

import org.eclipse.jface.window.IShellProvider;

public class ReplaySuccessDialog extends DontShowMessageDialog
{
    public ReplaySuccessDialog(IShellProvider window)
    {
        super(window.getShell(), "c.w.p.w.p.ReplaySuccessDialog");
    }

    @Override
    protected void performOkAction()
    {
        // No action for the Ok button
    }
}

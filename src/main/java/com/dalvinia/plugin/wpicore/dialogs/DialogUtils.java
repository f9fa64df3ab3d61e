package com.dalvinia.plugin.wpicore.dialogs;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class DialogUtils
{
    /**
     * Cancel, at index 1, is the default button, so pressing Enter does not confirm. Only OK
     * returns index 0, which equals Dialog.OK; any other close gives false.
     */
    public static boolean openWarningQuestion(Shell shell, String title, String message)
    {
        MessageDialog dialog = new MessageDialog(shell, title, null, message,
                MessageDialog.WARNING, new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, 1);        
        if (dialog.open() == Dialog.OK) { return true; }
        return false;
    }
    
    /**
     * Open a dialog with a question in a syncExec. This will default to the
     * active workbench window's shell if the passed shell is null.
     * @param shell the parent shell, or null
     * @param title the dialog title
     * @param message the question
     * @return true if the user answered yes
     */
    public static boolean syncExecQuestion(final Shell shell, final String title, final String message)
    {
        // Carries the answer out of the runnable. syncExec blocks until run finishes, so get()
        // sees the value.
        final AtomicBoolean result = new AtomicBoolean();
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable()
        {
            public void run()
            {
                Shell s = shell;
                if (s == null)
                {
                    // Falls back to the active workbench window's shell when no shell was given.
                    s = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                }
                result.set(MessageDialog.openQuestion(s, title, message));
            }
        });
        return result.get();
    }
}

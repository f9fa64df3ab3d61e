/*
 * Asks the user about each failed replay condition in a warning dialog offering Proceed or Cancel.
 * Choosing Proceed records the message text so later failures with the same text return without
 * prompting. Any other choice passes the message to the inherited handling.
 */
package com.dalvinia.plugin.wpicore.verification;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayInvalidationListener;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.IShellProvider;

class ReplayInvalidationPrompter extends ReplayInvalidationListener
{
    public ReplayInvalidationPrompter(IShellProvider provider)
    {
        _shell_provider = provider; 
    }

    @Override
    public void replayConditionFailed(String message)
    {
        // Suppression matches the exact message string, so a message differing by any character
        // prompts again.
        if(_supressed_messages.contains(message))
        {
            return;
        }
        // The last argument makes Cancel (index 1) the default button.
        MessageDialog dialog = new MessageDialog(_shell_provider.getShell(),
                                                 TextFactory.getText("ReplayInvalidationPrompter.title"),
                                                 null,
                                                 TextFactory.getText("ReplayInvalidationPrompter.message",
                                                                     new Object[] { message,
                                                                                    IDialogConstants.PROCEED_LABEL,
                                                                                    IDialogConstants.CANCEL_LABEL }),
                                                 MessageDialog.WARNING,
                                                 new String[] { IDialogConstants.PROCEED_LABEL, IDialogConstants.CANCEL_LABEL },
                                                 1);
        // button index 0 is "Proceed"
        if(dialog.open() != 0)
        {
            // Any result other than 0, including closing the dialog without choosing a button,
            // lands here.
            super.replayConditionFailed(message);
        }
        else
        {
            _supressed_messages.add(message);
        }
    }

    /**
     * Held per instance, so a new prompter starts with nothing suppressed.
     */
    private final Set<String> _supressed_messages = new HashSet<String>();
    private final IShellProvider _shell_provider;
}

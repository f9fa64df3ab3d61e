package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * This extension of RememberChoiceDialog uses a "don't show this message again"
 * style prompt and shows only an OK button.
 */
public abstract class DontShowMessageDialog extends RememberChoiceDialog
{
    /**
     * Constructs a new DontShowMessageDialog
     * 
     * @param s Passed through to RememberChoiceDialog.
     * @param settings_key Passed through to RememberChoiceDialog, the name of the key under which to record user choices.
     */
    public DontShowMessageDialog(Shell s, String settings_key)
    {
        // Choices are recorded under settings_key, so dialogs that share a key share the
        // remembered choice.
        super(s, settings_key);
    }
    
    /**
     * Returns the prompt text which should be used by this dialog.
     * 
     * @return The String translation of DontShowMessage.remember.
     */
    @Override
    protected String getRememberPrompt()
    {
        return TextFactory.getText("DontShowMessage.remember");
    }
    
    /**
     * Renders the buttons in the dialog's button bar. Only the OK button
     * is rendered.
     * 
     * @param parent The component of this item's layout manager, never <code>null</code>.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // Does not call super, so no Cancel button is created.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }
    
    @Override
    protected int getDefaultMessageType()
    {
        // Makes the dialog's default message an information message.
        return IMessageProvider.INFORMATION;
    }
}

/*
 * A warning dialog about encoding overrides whose message and detail text come from text
 * resources, and whose button bar holds only OK and Cancel. Choosing OK runs no extra action.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.DontShowMessageDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Warning message dialog about encoding overrides, with OK and Cancel buttons.
 */
public class EncodingOverrideWarningDialog extends DontShowMessageDialog {
	
	/**
	 * Constructor
	 * @param shell	Shell
	 */
	public EncodingOverrideWarningDialog(Shell shell) {
		// Passes the shell and a fixed identifier string to the parent dialog.
		super(shell, "c.w.p.t.v.f2.EncodingOverrideWarningDialog");
		}

	@Override
	protected String getDefaultMessage() {
		return TextFactory.getText("EncodingOverrideWarningDialog.message");
		}
	
	@Override
	protected String getDetailedMessage() {
		return TextFactory.getText("EncodingOverrideWarningDialog.detail");
		}
	
	@Override
    protected void createButtonsForButtonBar(Composite parent) {
	    // Both buttons are created with the default flag set to true.
	    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
	    }
	
	@Override
	protected void performOkAction() {
	// no action
	}
    }

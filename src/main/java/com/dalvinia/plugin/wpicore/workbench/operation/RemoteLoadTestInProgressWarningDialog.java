package com.dalvinia.plugin.wpicore.workbench.operation;

import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * Shown by the load test prohibiter, which proceeds only if open returns Window.OK.
 */
class RemoteLoadTestInProgressWarningDialog extends RememberChoiceDialog {

	public RemoteLoadTestInProgressWarningDialog(Shell s) {
		super(s, "c.w.p.w.w.o.RemoteLoadTestInProgressWarningDialog");
	}

	// The dialog only warns; confirming needs no further action.
	@Override
	protected void performOkAction() {

	}
	

}

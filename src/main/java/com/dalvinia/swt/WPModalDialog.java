/*
 * Sets up a JFace dialog whose shell is resizable and blocks the whole application, and takes its
 * window title from the subclass when the shell is configured.
 */
package com.dalvinia.swt;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * A resizable application-modal dialog whose window title is given by the subclass.
 */
public abstract class WPModalDialog extends Dialog
{
	protected WPModalDialog(Shell parent)
	{
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	/**
	 * @return the title of the dialog's window.
	 */
	public abstract String getTitle();

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		String title = getTitle();
		// A null title leaves the shell text unset.
		if (title != null)
			shell.setText(title);
	}
}

package com.dalvinia.swt;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public abstract class WPModalDialog extends Dialog
{
	protected WPModalDialog(Shell parent)
	{
		super(parent);
	}

	public abstract String getTitle();
}

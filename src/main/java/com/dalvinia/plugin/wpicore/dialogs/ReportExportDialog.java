package com.dalvinia.plugin.wpicore.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public class ReportExportDialog extends Dialog
{
	public ReportExportDialog(Shell shell, Object report)
	{
		super(shell);
	}
}

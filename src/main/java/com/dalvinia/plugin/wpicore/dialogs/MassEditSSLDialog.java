package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public class MassEditSSLDialog extends Dialog
{
	public MassEditSSLDialog(Shell shell, HTTPTestCase testcase)
	{
		super(shell);
	}
}

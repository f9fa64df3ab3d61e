package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.LoadProfile;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

public class LoadProfilePropertiesDialog extends Dialog
{
	public LoadProfilePropertiesDialog(Shell shell, LoadProfile profile)
	{
		super(shell);
	}
}

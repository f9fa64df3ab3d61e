package com.dalvinia.plugin.wpicore.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class MessageDialogWithLink extends MessageDialog
{
	public MessageDialogWithLink(Shell shell, String title, Image image, String message, int type, String[] labels, int default_index, String link_text, String url)
	{
		super(shell, title, image, message, type, labels, default_index);
	}
}

/*
 * Asks the user where to save a stored HTTP message, then writes its full content bytes to that
 * file. If writing fails, it shows an error dialog.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ContentExportAction
{
	public static void export(Shell shell, HttpMessageStorage message)
	{
		// The save dialog's parent is the active workbench window's shell; the shell argument is
		// used only for the error dialog.
		FileDialog save_dialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.SAVE);
		save_dialog.setText(TextFactory.getText("ContentExportAction.dialog.title"));
		// The message's name is offered as the default file name.
		save_dialog.setFileName(message.getName());
		
		final String selected_file = save_dialog.open();
		if(selected_file == null)  // dialog was canceled, do nothing
			return;
		
		try
		{
			FileOutputStream outstream = new FileOutputStream(selected_file);
			try
			{
				ByteArrayBuffer content = message.getFullContent();
				
				byte[] buffer = content.peekByteArray();
				// Only getDataLength() bytes are written, because the backing array may be longer
				// than the data. A null buffer leaves behind an empty file, since opening the
				// stream already created or truncated it.
				if(buffer != null)
					outstream.write(buffer, 0, content.getDataLength());
			}
			finally
			{
				// Closing in finally releases the file even if the write throws; a failed close
				// also reaches the error dialog.
				outstream.close();
			}
		}
		catch(final IOException ioe)
		{
			ErrorDialog.openError(shell, null, null, new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0, TextFactory.getText("ContentExportAction.save_error", new Object[]{selected_file}), ioe));
		}
	}
}

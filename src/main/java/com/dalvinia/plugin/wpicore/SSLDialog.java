/*
 * Shows an information dialog while the server certificate manager fetches SSL keys. The lazily
 * created singleton does nothing until setWorkbench is called, which builds the listener from
 * localised text and registers it. The listener then opens the dialog on a 0 percent event and
 * closes it on a 100 percent event, both through asyncExec on the UI thread.
 */
package com.dalvinia.plugin.wpicore;

import com.webperfcenter.net.ssl.ServerCertificateManager;
import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;

public class SSLDialog {

	private static SSLDialog _instance = null;
	private SSLKeyListener _listener;
	private IWorkbench _workbench;
	
	public static SSLDialog getInstance() {
		if (_instance == null) {
			_instance = new SSLDialog();
		}
		return _instance;
	}

	public void setWorkbench(IWorkbench workbench) {
		_workbench = workbench;
		_listener = new SSLKeyListener(TextFactory.getText("SSLDialog.ssltitle"), TextFactory.getText("SSLDialog.sslmsg"));
		ServerCertificateManager.getInstance().addListener(_listener);
	}
	
	/**
	 * Listens for SSL key fetches from the ServerCertificateManager.  Since we don't know
	 * how long this may take we simply pop up a message dialog and close it when finished.
	 *
	 */
	class SSLKeyListener implements iProcessListener {

		private String _msg, _title;
		private MessageDialog _ssl_message_dialog = null;
		
		SSLKeyListener(String title, String msg) {
			_title = title;
			_msg = msg;
		}
		
		public void update(ProcessEvent t) {
			if (t.getPercentFinished() == 0) {
				
				_workbench.getDisplay().asyncExec(new Runnable() {
					public void run() {
						// Reuses the existing dialog if a 100 percent event has not yet cleared
						// it.
						if (_ssl_message_dialog == null) {
							_ssl_message_dialog = new MessageDialog(_workbench.getModalDialogShellProvider().getShell(), _title, null, _msg, MessageDialog.INFORMATION, 
									 new String[] { IDialogConstants.OK_LABEL }, 0);
						}
						_ssl_message_dialog.open();
					}
				});
			}
			else if (t.getPercentFinished() == 100) {
			    Display d = _workbench.getDisplay();
				// Skips the close when the display is already disposed.
				if (!d.isDisposed()) {
				    d.asyncExec(new Runnable() {
				        public void run() {
				            _ssl_message_dialog.close();
				            // Cleared so that the next 0 percent event builds a fresh dialog.
				            _ssl_message_dialog = null;
				        }
				    });
				}
			}
		}
	}
	
	
   
}

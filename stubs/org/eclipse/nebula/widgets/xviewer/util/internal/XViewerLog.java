// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.util.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Logs the viewer library's failures under the name of the class given.
 */
public final class XViewerLog {

	private XViewerLog() {
	}

	public static void log(Class<?> source, Level level, String message, Throwable ex) {
		Logger.getLogger(source.getName()).log(level, message, ex);
	}

	/**
	 * Logs the failure and shows its message in an error dialog on the display's thread.
	 */
	public static void logAndPopup(Class<?> source, Level level, final Throwable ex) {
		log(source, level, ex.getLocalizedMessage(), ex);
		final Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		display.asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(display.getActiveShell(), "Error", String.valueOf(ex.getLocalizedMessage()));
			}
		});
	}
}

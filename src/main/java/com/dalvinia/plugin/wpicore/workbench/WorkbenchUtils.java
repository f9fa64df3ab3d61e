/*
 * Runs a WorkbenchWindowTask against a workbench window. If a window is active it runs at once;
 * otherwise it runs once, on the first window that later becomes active. The asynchronous variant
 * queues that same check on the display's UI thread.
 */
package com.dalvinia.plugin.wpicore.workbench;

import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public abstract class WorkbenchUtils {
	
	public static void runInActiveWindow(final WorkbenchWindowTask task) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window != null) {
			task.run(window);
			return;
		}
		
		// No window is active yet, so a one-shot listener waits for the next activation.
		workbench.addWindowListener(new IWindowListener() {

			@Override
			public void windowOpened(IWorkbenchWindow window) {
				// nothing
			}

			@Override
			public void windowDeactivated(IWorkbenchWindow window) {
				// nothing
			}

			@Override
			public void windowClosed(IWorkbenchWindow window) {
				// nothing
			}

			@Override
			public void windowActivated(IWorkbenchWindow window) {
				// The listener is removed before the task runs, so the task fires only for the
				// first activation and later activations never rerun it.
				window.getWorkbench().removeWindowListener(this);
				task.run(window);
			}
			
		});
	}
	
	public static void asyncRunInActiveWindow(final WorkbenchWindowTask task) {
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				runInActiveWindow(task);
			}
			
		});
	}
	
}

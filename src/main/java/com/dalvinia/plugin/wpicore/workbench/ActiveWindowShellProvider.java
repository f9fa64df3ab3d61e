/*
 * Supplies a parent shell for dialogs through one shared, stateless instance, falling back step by
 * step from the workbench windows to the display.
 */
package com.dalvinia.plugin.wpicore.workbench;

import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Gives the shell of the active workbench window, or of the first window when none is active (e.g. while a
 * dialog has the focus), or the display's active shell when the workbench has no window.
 */
public class ActiveWindowShellProvider implements IShellProvider {
	public static final ActiveWindowShellProvider INSTANCE = new ActiveWindowShellProvider();

	private ActiveWindowShellProvider() {
	}

	@Override
	public Shell getShell() {
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			// The active window can be null while another shell has the focus; the count check
			// keeps the index into getWorkbenchWindows in range.
			if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
				window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			if (window != null)
				return window.getShell();
		}
		// Reached when the workbench isn't running or has no window; getActiveShell may itself
		// return null, which callers must accept.
		return Display.getDefault().getActiveShell();
	}
}

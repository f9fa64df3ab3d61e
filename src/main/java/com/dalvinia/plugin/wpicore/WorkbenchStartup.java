package com.dalvinia.plugin.wpicore;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Startup hook that runs the plug-in's workbench-dependent setup and shows its action set, all on
 * the UI thread.
 */
public class WorkbenchStartup implements IStartup
{

	/**
	 * Called by Eclipse after the workbench UI is initialized.
	 * This is called on a background thread, so UI operations must be scheduled
	 * to run on the UI thread.
	 */
	@Override
	public void earlyStartup()
	{
		System.err.println("========== WORKBENCH STARTUP EXECUTING AT " + System.currentTimeMillis() + " ==========");
		System.err.println("[WorkbenchStartup] earlyStartup() called on background thread");
		
		// Get the display and schedule work on the UI thread
		final Display display = PlatformUI.getWorkbench().getDisplay();
		
		// Use syncExec to ensure we complete before earlyStartup() returns
		display.syncExec(new Runnable()
		{
			public void run()
			{
				System.err.println("[WorkbenchStartup] Now executing on UI thread");
				
				System.err.println("[WorkbenchStartup] About to call performWorkbenchDependentSetup()");
				// Setup runs before the action set is shown, so anything the menus depend on is
				// already in place.
				WpiCore wpi_core = WpiCore.getDefault();
				wpi_core.performWorkbenchDependentSetup();
				System.err.println("[WorkbenchStartup] performWorkbenchDependentSetup() completed");
				
				// Activate the action set to ensure menus appear
				System.err.println("[WorkbenchStartup] Attempting to activate actionSet...");
				// This can be null even on the UI thread if no window is active yet; then only a
				// warning is logged and the action set is not shown.
				final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (window != null)
				{
					System.err.println("[WorkbenchStartup] Got active window: " + window);
					final IWorkbenchPage page = window.getActivePage();
					if (page != null)
					{
						System.err.println("[WorkbenchStartup] Got active page: " + page);
						// This affects only the active page; other pages and windows are left as
						// they are.
						page.showActionSet("com.dalvinia.plugin.wpicore.actionset");
						System.err.println("[WorkbenchStartup] ActionSet activated");
						
						// Force the window to layout/redraw menus
						// layout(true, true) flushes cached sizes and lays out all descendants
						window.getShell().layout(true, true);
						System.err.println("[WorkbenchStartup] Shell layout forced - menus should now be visible");
					}
					else
					{
						System.err.println("[WorkbenchStartup] WARNING: No active page available");
					}
				}
				else
				{
					System.err.println("[WorkbenchStartup] WARNING: No active window available");
				}
				
				// The window is up: the licence check may now show the welcome dialog. Queued after
				// the mode check that the setup above scheduled.
				display.asyncExec(WpiCore::enableLicenseCheckDialog);
				System.err.println("[WorkbenchStartup] UI thread work completed");
			}
		});
		
		System.err.println("[WorkbenchStartup] earlyStartup() method returning (syncExec completed)");
	}
}

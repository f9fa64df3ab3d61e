/*
 * Hides a content view when a browser window opens, first registering a ViewShower that can bring
 * the view back. Opening events only queue run() on the display thread, and closing events are
 * ignored here.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.browser.Browser;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.browser.BrowserWindowListener;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPartSite;

class ViewHider implements BrowserWindowListener, Runnable {

	private final ContentView _part;

	private final Display _display;

	public ViewHider(ContentView cv) {
		_part = cv;
		_display = _part.getSite().getWorkbenchWindow().getWorkbench().getDisplay(); 
	}

	public void browserWindowOpened(Browser browser) {
		_display.asyncExec(this);
	}

	public void browserWindowClosed(Browser browser) {
	}
	
	/**
	 * The view is hidden only when the registering call returns true. Otherwise run() returns
	 * early and the view stays visible.
	 */
	public void run() {
		IWorkbenchPartSite site = _part.getSite();
		if (!BrowserLaunchSynchronizer.addListenerIfBrowserWindowOpen(new ViewShower(_display, site)))
			return;

		site.getPage().hideView(_part);
	}
	
	public void dispose() {
		BrowserLaunchSynchronizer.removeListener(this);
	}
}

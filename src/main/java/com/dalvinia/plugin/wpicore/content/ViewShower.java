/*
 * Reopens a workbench view once a browser window closes. It keeps the page and view id from the
 * site it was built with. On a close event it unregisters itself and queues showView on the
 * display thread.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.browser.BrowserWindowListener;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;

class ViewShower implements BrowserWindowListener, Runnable {
	
	private final Display _display;
	private final IWorkbenchPage _page; 
	private final String _view_id;
	
	ViewShower(Display d, IWorkbenchPartSite site) {
		_display = d;
		_page = site.getPage();
		_view_id = site.getId();
	}

	public void run() {
		try {
			_page.showView(_view_id);
		} catch (PartInitException pie) {
			// A failed reopen is only logged, and the view stays closed.
			Debug.log.out("ContentViewShower - unable to intialize new content view", pie);		
		}
	}
	
	public void browserWindowOpened(Browser browser) { }
	
	public void browserWindowClosed(Browser browser) {
		// Removing the listener before showing makes each shower act on a single close event only.
		BrowserLaunchSynchronizer.removeListener(this);
		_display.asyncExec(this);
	}
}

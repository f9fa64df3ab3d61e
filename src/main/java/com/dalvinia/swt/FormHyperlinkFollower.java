package com.dalvinia.swt;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.WpiCore;

import java.net.URL;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;

/**
 * Opens links activated within <code>Form</code>s in the appropriate manner.
 *
 */
public class FormHyperlinkFollower extends HyperlinkAdapter {
	private static final String HELP_LINK_PROTOCOL = "wpihelp://";
	/** Shared instance. */
	public static final FormHyperlinkFollower INSTANCE = new FormHyperlinkFollower();
	
	/**
	 * Protected so that the shared INSTANCE is normally used while subclasses stay possible.
	 */
	protected FormHyperlinkFollower() {}
	
	@Override
	/**
	 * Opens help links in the workbench help system and any other href
	 * specified in the event in the external browser.
	 */
	public void linkActivated(HyperlinkEvent e) {
		try {
			IWorkbench workbench = PlatformUI.getWorkbench();
			String uri = e.getHref().toString();
			if (uri.startsWith(HELP_LINK_PROTOCOL)) {
				String filename = uri.substring(HELP_LINK_PROTOCOL.length());
				workbench.getHelpSystem().displayHelpResource(WpiCore.getHelpHref(filename));
			} else {
				IWorkbenchBrowserSupport support = workbench.getBrowserSupport();
				support.getExternalBrowser().openURL(new URL(uri));
			}
		} catch (Exception ex) {
			Debug.log.out("FormHyperlinkFollower.linkActivated() ", ex);
		}
	}
}

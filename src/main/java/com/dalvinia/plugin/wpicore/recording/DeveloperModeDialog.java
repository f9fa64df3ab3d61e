/*
 * Modal, resizable prompt asking the user to switch on a browser setting in the recording profile.
 * It also opens the browser's extensions page while building its content. The user answers with
 * Done, which returns the OK code, or with Cancel. close frees the title font.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserLaunchContext;
import com.webperfcenter.util.Debug;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DeveloperModeDialog extends Dialog {

	private Font _titleFont;
	private Browser _browser;

	public DeveloperModeDialog(Shell parentShell, Browser browser) {
		super(parentShell);
		// Adds resizing to the default shell style before the shell exists; configureShell still
		// sets a fixed initial size of 500 by 280.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		_browser = browser;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Developer Mode Required");
		shell.setSize(500, 280);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		layout.verticalSpacing = 12;
		container.setLayout(layout);

		// Title
		Label titleLabel = new Label(container, SWT.NONE);
		titleLabel.setText("Developer Mode Disabled");
		// A native font is created per dialog area and released in close.
		_titleFont = new Font(parent.getDisplay(), "Sans", 14, SWT.BOLD);
		titleLabel.setFont(_titleFont);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(titleLabel);

		// Description
		Label descLabel = new Label(container, SWT.WRAP);
		descLabel.setText("Chrome has disabled Developer Mode in the recording profile. "
				+ "The recording extension needs Developer Mode to capture HTTP traffic.\n\n"
				+ "A Chrome window has opened to chrome://extensions. "
				+ "Toggle the 'Developer mode' switch in the top-right corner, "
				+ "then click Done to continue recording.");
		// grab(true, true) lets the description take extra height when the resizable shell grows,
		// and the 450 width hint sets where the text wraps.
		GridDataFactory.fillDefaults().grab(true, true).hint(450, SWT.DEFAULT).applyTo(descLabel);

		// Open Chrome to extensions page
		try {
			// Opening the page is a side effect of building the dialog area, so it happens when
			// the dialog opens. A failure is only logged, and the dialog still appears.
			_browser.displayURL("chrome://extensions", BrowserLaunchContext.REAL_BROWSER_RECORDING);
		} catch (Exception e) {
			Debug.log.out("DeveloperModeDialog: Failed to launch Chrome", e);
		}

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Done maps to OK_ID and Cancel to CANCEL_ID, so the return code of open tells the two
		// answers apart.
		createButton(parent, IDialogConstants.OK_ID, "Done", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	@Override
	public boolean close() {
		if (_titleFont != null && !_titleFont.isDisposed()) {
			_titleFont.dispose();
		}
		return super.close();
	}
}

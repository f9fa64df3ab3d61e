package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.EclipseTranslationHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * HTML-based premium-feature gate dialog. Renders an HTML page
 * inside an SWT {@link Browser} widget in a resizable 680x560 dialog.
 * Buttons in the HTML call back into Java via {@link BrowserFunction}
 * bindings registered once the page finishes loading.
 *
 * <p>Three callbacks are wired up:</p>
 * <ul>
 *   <li><b>purchaseCallback()</b> - open the subscription page and close the
 *       dialog with OK.</li>
 *   <li><b>installLicenseCallback()</b> - close the dialog with OK and open the
 *       plugin preferences page so the user can install a license.</li>
 *   <li><b>dismissCallback()</b> - close the dialog with Cancel and no follow-up.</li>
 * </ul>
 */
public class FeatureGateDialog extends Dialog {

    private final FeatureGate _gate;
    private Browser _browser;
    /**
     * Stops the callbacks from being bound again on each completed load. It is only set from the
     * progress listener.
     */
    private boolean _callbacksRegistered = false;

    /**
     * Open the gate for the given feature and return the chosen action.
     *
     * @return {@link Window#OK} when the user clicked Purchase (this dialog has already
     *         opened the subscription page), {@link Window#OK} when the user clicked
     *         Install License (this dialog has already opened the preferences page),
     *         or {@link Window#CANCEL} when the user dismissed the gate.
     */
	public static int open (Shell shell, FeatureGate gate) {
		// A JFace Dialog blocks in open(), so the result is the code set by a callback. Closing
		// the window through its own controls gives CANCEL.
		FeatureGateDialog dlg = new FeatureGateDialog(shell, gate);
		int result = dlg.open();
		return result;
	}

	@Override
	protected void configureShell (Shell newShell) {
		super.configureShell(newShell);

		newShell.setText(TextFactory.getText(_gate.getTitleKey()));
	}

	/**
	 * Initial dialog size that approximates the look of the Preferences page.
	 *
	 * @return {width, height}.
	 */
	@Override
	protected Point getInitialSize() {
		// This is only the starting size, because the shell is made resizable.
		return new Point(680, 560);
	}

    public FeatureGateDialog(Shell shell, FeatureGate gate) {
    	super(shell);
        _gate = gate;

        // Adds RESIZE to the default style bits instead of replacing them.
        setShellStyle(this.getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected Control createDialogArea (Composite parent) {
        Composite area = (Composite)super.createDialogArea(parent);
        area.setLayout(new FillLayout());

        _browser = new Browser(area, SWT.NONE);
        _browser.addProgressListener(new ProgressAdapter() {
            @Override
            public void completed(ProgressEvent event) {
                // A load can complete after the dialog has closed, so a disposed browser is
                // skipped.
                if (_browser != null && !_browser.isDisposed() && !_callbacksRegistered) {
                    registerCallbacks();
                	// Set flag after callbacks are registered so we don't redundantly do
                	// the same thing multiple times upon success.
                    _callbacksRegistered = true;
                    Debug.log.out("FeatureGateDialog: callbacks registered, gate=" + _gate
                    		+ ", browser type=" + _browser.getBrowserType());
                }
            }
        });

        _browser.addLocationListener(new LocationAdapter() {
            @Override
            public void changing(LocationEvent event) {
                // Internal pages stay in the browser; web and mail links open externally.
                final String eLocation = event.location;
                // A null location is let through unchanged.
                if (eLocation == null) {
                    return;
                }
                // Internal schemes return early with doit left as it is, so they load in place.
                // Any scheme not listed below, such as file:, also loads in place.
                if (eLocation.equals("about:blank")
                || eLocation.startsWith("about:")
                || eLocation.startsWith("data:")
                || eLocation.startsWith("javascript:")) {
                    return;
                }
                if (event.location.startsWith("http://") || event.location.startsWith("https://")
				|| event.location.startsWith("mailto:")) {
                    // Cancels navigation so the dialog keeps showing the gate page, and hands the
                    // link to the system's default handler.
                    event.doit = false;
                    Program.launch(event.location);
                }
            }
        });

        // Content is set only after both listeners are attached, so the first completed event and
        // every navigation are seen.
        String html = loadHtmlContent();
        if (html != null) {
            _browser.setText(html);
        } else {
            // The fallback page has no callback buttons, so the window's own close is the only way
            // out and it returns CANCEL.
            String fallback = "<html><body><p>Error loading feature content. Please check that "
                + _gate.getHtmlResource() + " exists in the plugin.</p></body></html>";
            _browser.setText(fallback);
        }

        return area;
    }

    /** Bind the three SWT callbacks the HTML uses to communicate back to the host. */
    private void registerCallbacks() {
        // Purchase callback: open the subscription page and close the dialog.
        new BrowserFunction(_browser, "purchaseCallback") {
            @Override
            public Object function(Object[] arguments) {
                // Deferring with asyncExec lets the JavaScript call return before close() disposes
                // the browser that is running it.
                _browser.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        // The subscription page opens before the dialog closes.
                        PortalActions.openSubscriptionPage();
                        setReturnCode(Window.OK);
                        close();
                    }
                });
                // The HTML always gets null back, and the action runs later.
                return null;
            }
        };

        new BrowserFunction(_browser, "installLicenseCallback") {
            @Override
            public Object function (Object[] arguments) {
                _browser.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
						// Save the shell reference before closing this dialog.
                        final Shell parentShell = getParentShell();
                        setReturnCode(Window.OK);
                        close();
						// Open the plugin preferences page so the user can install a license.
                        PreferenceDialog dlg = PreferencesUtil.createPreferenceDialogOn(parentShell,
                            "com.dalvinia.plugin.wpicore.prefs.privilege",	// preference page id
                            new String[] { "com.dalvinia.plugin.wpicore.prefs.privilege" },
                            null);
                        // Guards against a dialog that could not be created. The gate has already
                        // closed with OK either way.
                        if (dlg != null) {
                            // This runs inside the gate's event loop, so FeatureGateDialog.open
                            // returns only after the preferences dialog closes.
                            dlg.open();
                        }
                    }
                });
                return null;
            }
        };

        new BrowserFunction(_browser, "dismissCallback") {
            @Override
            public Object function(Object[] arguments) {
                _browser.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        setReturnCode(Window.CANCEL);
                        close();
                    }
                });
                return null;
            }
        };
    }

    /**
     * Read the gate HTML resource: the locale-specific copy when present, otherwise
     * the entry bundled with the plugin.
     */
    private String loadHtmlContent() {
        try {
            // A locale-specific copy takes priority over the bundle entry.
            URL url = EclipseTranslationHelper.getLocaleSpecificResourceURL(_gate.getHtmlResource());
            InputStream is = null;
            if (url != null) {
                is = url.openStream();
            } else {
                // If the bundle cannot be found, the resulting exception is caught below and the
                // fallback page is shown.
                url = Platform.getBundle("com.dalvinia.plugin.wpicore").getEntry(_gate.getHtmlResource());
                if (url == null) {
                    return null;
                }
                // Converts the bundle entry URL into a file URL before the stream is opened.
                url = FileLocator.toFileURL(url);
                is = url.openStream();
            }
            return readStream(is);
        } catch (Exception e) {
            // Any failure returns null, which makes createDialogArea show the fallback page.
            Debug.log.out("FeatureGateDialog.loadHtmlContent() - ", e);
            return null;
        }
    }

    private String readStream(InputStream is) throws IOException {
        // Resources are decoded as UTF-8, and try-with-resources closes the stream on every path.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line endings become "\n", and a trailing newline is always added.
                sb.append(line).append("\n");
            }
            return sb.toString();
        }
    }

    @Override
    protected void createButtonsForButtonBar (Composite parent) {
        // The HTML provides its own buttons inside the Browser widget,
        // so suppress the default dialog buttons.
    }

    @Override
    protected Control createButtonBar (Composite parent) {
        // A hidden, excluded, zero-height composite stands in for the button bar so it takes no
        // space in the layout.
        Composite empty = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        gd.heightHint = 0;
        gd.exclude = true;
        empty.setVisible(false);
        empty.setLayoutData(gd);
        return empty;
    }
}

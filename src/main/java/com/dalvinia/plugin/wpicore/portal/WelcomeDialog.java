/*
 * Shows a resizable welcome and tier comparison page inside an embedded browser, with no native
 * buttons. The HTML comes from a plugin resource, preferring a locale-specific copy. Once the page
 * finishes loading, a JavaScript function named continueCallback is registered as the page's only
 * way to close the dialog with OK, and the shell is resized to the height of the rendered content.
 * http, https and mailto navigations go to the system's associated program instead of the embedded
 * browser. openWelcomeOnStartup shows the dialog at most once per installation and never for the
 * PRO tier, while openComparison always shows it.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.EclipseTranslationHelper;
import com.dalvinia.privilege.AccountTierService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class WelcomeDialog extends Dialog {
    
    private Browser _browser;
    /**
     * Set after the first completed load, so callbacks and autosizing run only once even if the
     * browser reports completion again.
     */
    private boolean _callbacksRegistered = false;
    
    /**
     * Show the welcome dialog on startup for non-PRO users.
     * PRO users never see this. Only shows once per installation.
     * 
     * @param shell Parent shell
     * @return Dialog result (OK or CANCEL)
     */
    public static int openWelcomeOnStartup(Shell shell) {
        // PRO users see nothing
        if (AccountTierService.getCurrentTier() == AccountTierService.AccountTier.PRO) {
            // Skipping returns OK, so callers cannot tell a skipped dialog from one closed with
            // OK.
            return Dialog.OK;
        }
        
        SystemProperties sysprops = SystemProperties.getInstance();
        
        // Only show once per installation
        if (sysprops.hasShownUpgradeDialogOnStartup()) {
            return Dialog.OK; // Already shown
        }
        
        // Mark that we've shown it
        sysprops.setShownUpgradeDialogOnStartup(true);
        try {
            sysprops.save();
        } catch (Exception e) {
            Debug.log.out("WelcomeDialog: failed to persist first-run flag", e);
        }
        
        // Show welcome dialog
        WelcomeDialog dialog = new WelcomeDialog(shell);
        return dialog.open();
    }
    
    /**
     * Show the dialog on demand to let the user compare features
     * across tiers.
     */
    public static int openComparison(Shell parentShell) {
        WelcomeDialog dialog = new WelcomeDialog(parentShell);
        return dialog.open();
    }
    
    public WelcomeDialog(Shell parentShell) {
        super(parentShell);
        // Allow resizing so the users can make the dialog bigger if they want
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }
    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(TextFactory.getText("WelcomeDialog.window_title"));
    }
    
    @Override
    protected Point getInitialSize() {
        // 720 × 620; the window resizes, and autosizes itself to the
        // post-load HTML height via autosizeShellToContent().
        return new Point(720, 620);
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new FillLayout());
        
        // Create browser
        _browser = new Browser(container, SWT.NONE);
        
        // Register progress listener to detect when page finishes loading
        _browser.addProgressListener(new ProgressAdapter() {
            @Override
            public void completed(ProgressEvent event) {
                // Only register once
                if (_browser != null && !_browser.isDisposed() && !_callbacksRegistered) {
                    registerCallbacks();
                    _callbacksRegistered = true;
                    Debug.log.out("WelcomeDialog: callbacks registered, browser type=" + _browser.getBrowserType());
                    // Autosize the shell as soon as the HTML has laid out.
                    autosizeShellToContent();
                }
            }
        });
        
        // Intercept clicks on external links and open them in the
        // default system browser instead of navigating the embedded one.
        _browser.addLocationListener(new LocationAdapter() {
            @Override
            public void changing(LocationEvent event) {
                String url = event.location;
                // about:, data: and javascript: locations load in place, and any scheme not
                // matched below also proceeds normally.
                if (url == null) return;
                // Allow blank / about / data / internal navigations
                if (url.equals("about:blank") || url.startsWith("about:")
                    || url.startsWith("data:") || url.startsWith("javascript:")) {
                    return;
                }
                // Intercept any http/https/mailto navigation
                if (url.startsWith("http://") || url.startsWith("https://")
                    || url.startsWith("mailto:")) {
                    // Cancelling the navigation keeps the welcome page in view while
                    // Program.launch hands the address to the system's associated program.
                    event.doit = false;
                    Program.launch(url);
                }
            }
        });
        
        // Load HTML content
        String html = loadHtmlContent();
        // Falls back to a built-in error page so the dialog never opens blank; that page defines
        // no continue callback, so only the window's own controls can close the dialog.
        if (html != null) {
            _browser.setText(html);
        } else {
            _browser.setText("<html><body><p>Error loading welcome content. " +
                           "Please check that welcome-content.html exists in the plugin.</p></body></html>");
        }
        
        return container;
    }
    
    /**
     * After the body HTML has finished loading, measure the rendered
     * content height and resize the Shell so there's no dead space
     * below the body text. If the script evaluation fails, the
     * initial size is left in place.
     */
    private void autosizeShellToContent() {
        Shell shell = getShell();
        if (shell == null || shell.isDisposed()) return;
        if (_browser == null || _browser.isDisposed()) return;
        try {
            Object result = _browser.evaluate(
                    "return Math.max(document.documentElement.scrollHeight, " +
                    "document.body ? document.body.scrollHeight : 0);");
            if (!(result instanceof Number)) return;
            // The height is the larger of the document and body scroll heights, as the page
            // reports them.
            int contentH = ((Number) result).intValue();
            if (contentH <= 0) return;
            // Add the shell's non-client chrome: the difference between
            // the shell's bounds and its client area.
            int chromeH = shell.getBounds().height - shell.getClientArea().height;
            // Clamp to the monitor height minus a margin so a long popup
            // doesn't blow past the visible desktop on small screens.
            Rectangle mon = shell.getMonitor().getClientArea();
            // Example: content 500, chrome 30 and a 900-pixel monitor area give min(530, 860) =
            // 530; a 1200-pixel page on that monitor is clamped to 860.
            int targetH = Math.min(contentH + chromeH, mon.height - 40);
            Point size = shell.getSize();
            // Returning when the height already matches avoids moving a window the user can
            // already see.
            if (targetH == size.y) return;
            shell.setSize(size.x, targetH);
            // Re-center vertically on the monitor after the resize.
            Point loc = shell.getLocation();
            // Centres the new height in the monitor's client area: a 900-tall area and a 530
            // target give mon.y + 185; the max guards against a negative offset.
            int newY = mon.y + Math.max(0, (mon.height - targetH) / 2);
            shell.setLocation(loc.x, newY);
        } catch (Exception e) {
            // Pure cosmetic; don't surface.
            Debug.log.out("WelcomeDialog.autosizeShellToContent - eval failed, keeping initial size", e);
        }
    }
    
    private void registerCallbacks() {
        // Register JavaScript callback - when Continue is clicked, just close dialog
        new BrowserFunction(_browser, "continueCallback") {
            @Override
            public Object function(Object[] arguments) {
                // Run on UI thread
                _browser.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        setReturnCode(Dialog.OK);
                        close();
                    }
                });
                // The page receives null as the function's return value.
                return null;
            }
        };
    }
    
    private String loadHtmlContent() {
        try {
            // Look for locale specific HTML first, then fall back to
            // the entry in the plugin bundle.
            URL url;
            // A locale-specific copy is read straight from its URL; only the bundle entry is
            // converted to a file URL by FileLocator before reading.
            url = EclipseTranslationHelper.getLocaleSpecificResourceURL("html/welcome-content.html");
            if ( url != null ) {
                return readStream( url.openStream() );
            } else {
                url = Platform.getBundle("com.dalvinia.plugin.wpicore").getEntry("html/welcome-content.html");
            }
            if ( url == null ) {
                // A null from here, or any exception below (which is logged), makes
                // createDialogArea show its fallback error page.
                return null;
            }
            url = FileLocator.toFileURL(url);
            return readStream(url.openStream());
        } catch(Exception e) {
            Debug.log.out("WelcomeDialog.loadHtmlContent() - ", e);
        }
        return null;
    }
    
    private String readStream(InputStream is) throws IOException {
        // Decodes as UTF-8 and rebuilds the lines with \n, so \r\n endings are normalised and
        // every result ends in a newline. Try-with-resources closes the stream even on a read
        // error.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        }
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The continue button is handled via the JavaScript callback;
        // no buttons are created in the button bar.
    }
    
    @Override
    protected Control createButtonBar(Composite parent) {
        // Return an empty composite instead of null
        Composite empty = new Composite(parent, SWT.NONE);
        // A hidden zero-height composite with exclude set, so the grid layout gives the button bar
        // no space while callers that expect a control still get one.
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.heightHint = 0;
        data.exclude = true;
        empty.setVisible(false);
        empty.setLayoutData(data);
        return empty;
    }
}

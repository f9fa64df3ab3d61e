/*
 * Opens the buy link from the system properties in the workbench's external browser. Browser and
 * URL errors are only logged, and run returns false on every path, so choosing this option makes
 * chooseLicenseFor return false and the mode dialog stays open.
 */
package com.dalvinia.plugin.wpicore.product;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class OpenGetUrlOption extends LicenseAcquisitionOption {
    public OpenGetUrlOption() {
        super(TextFactory.getText("ApplicationModeDialog.buynow.LOADTESTER"));
    }
    
    public static String getURL() {
        return SystemProperties.getInstance().getBuyProLink();
    }
    
    public boolean run(Shell shell) {
        try {
            // new URL throws MalformedURLException when the link text is not a valid URL; it is
            // caught below.
            PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(getURL()));
        } catch (PartInitException e) {
            Debug.log.out("Failed to start web browser - ", e);
        } catch (MalformedURLException e) {
            Debug.log.out("ApplicationModeDialog - ", e);
        }
        return false;
    }
}

/*
 * Opens fixed portal account pages (login, subscription, upgrade, signup) in the system's external
 * browser through the Eclipse workbench. Each public opener passes one of the prebuilt URL
 * constants to openURL, which logs the attempt and swallows every failure, so callers never need
 * error handling.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.util.Debug;

import java.net.URL;

import org.eclipse.ui.PlatformUI;

/**
 * Utility class for opening portal-related URLs in the default browser.
 */
public class PortalActions {
    
    /**
     * All page URLs are built from this base at class initialisation, so changing it moves every
     * page together.
     */
    private static final String BASE_URL = "https://www.vendor-portal.example";
    private static final String LOGIN_URL = BASE_URL + "/account/login";
    private static final String SUBSCRIBE_URL = BASE_URL + "/purchase/configure.html";
    private static final String UPGRADE_URL = BASE_URL + "/account/upgrade";
    private static final String SIGNUP_URL = BASE_URL + "/account/signup";
    
    /**
     * Open the login page in the default browser.
     */
    public static void openLoginPage() {
        openURL(LOGIN_URL);
    }
    
    /**
     * Open the subscription page in the default browser.
     */
    public static void openSubscriptionPage() {
        openURL(SUBSCRIBE_URL);
    }
    
    /**
     * Open the upgrade page in the default browser.
     */
    public static void openUpgradePage() {
        openURL(UPGRADE_URL);
    }
    
    /**
     * Open the signup page in the default browser.
     */
    public static void openSignupPage() {
        openURL(SIGNUP_URL);
    }
    
    /**
     * Open a URL in the default system browser, through the workbench's browser support (AWT's
     * Desktop finds no browser under the workbench on Linux).
     * @param urlString The URL to open
     */
    public static void openURL(String urlString) {
        // Throwable is caught, not just the checked URL exception, so a malformed string, a
        // missing workbench or a browser launch error only produces a log entry and the caller
        // carries on.
        try {
            Debug.log.out("[PortalActions] Opening URL: " + urlString);
            PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(urlString));
            Debug.log.out("[PortalActions] URL opened successfully");
        } catch (Throwable t) {
            Debug.log.out("[PortalActions] Failed to open URL: " + urlString, t);
        }
    }
    
    private PortalActions() {
        // Utility class - prevent instantiation
    }
}

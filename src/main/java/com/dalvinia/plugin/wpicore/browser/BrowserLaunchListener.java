/*
 * Two no-argument callbacks, for a browser launch that completes or fails.
 */
package com.dalvinia.plugin.wpicore.browser;

public interface BrowserLaunchListener
{
    public void        browserLaunchComplete();

    public void        browserLaunchFailed();
} // end interface BrowserLaunchListener

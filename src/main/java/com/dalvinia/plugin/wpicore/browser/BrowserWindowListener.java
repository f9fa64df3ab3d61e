/*
 * Callbacks that receive the Browser whose window opened or closed.
 */
package com.dalvinia.plugin.wpicore.browser;

import com.webperfcenter.browser.Browser;

public interface BrowserWindowListener
{
    public void browserWindowOpened(Browser browser);

    public void browserWindowClosed(Browser browser);
}

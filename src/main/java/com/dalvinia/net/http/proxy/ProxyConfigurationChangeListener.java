/*
 * Callback given the new default configuration after each change; the manager logs what it throws,
 * and the other listeners still run.
 */
package com.dalvinia.net.http.proxy;

import com.webperfcenter.browser.BrowserProxySettings;

/** Told when the default proxy configuration (the one network access uses) changes. */
public interface ProxyConfigurationChangeListener {

	void proxyConfigurationChanged(BrowserProxySettings new_settings) throws InvalidProxyConfigurationException;
}

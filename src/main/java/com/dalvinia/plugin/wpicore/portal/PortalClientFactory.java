/*
 * Builds portal service clients that have not logged in. Each call reads the portal service URL
 * from system properties afresh and wraps an HTTP transport for it in PortalConnectivityMonitor,
 * so every request updates the shared connectivity state. It then hands that transport to the
 * client factory.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.trainer.model.SystemProperties;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.webservice.JavaHttpTransport;
import com.peltanor.portal.common.webservice.PortalClient;
import com.peltanor.portal.common.webservice.RequestTransport;

import java.net.MalformedURLException;
import java.net.URL;

public class PortalClientFactory {

	public static PortalServiceDatabase createUnauthenticatedConnection()
			throws MalformedURLException {
		RequestTransport transport = createTransport();
		PortalServiceDatabase client = PortalClient.create(transport);
		return client;
	}

	private static RequestTransport createTransport()
			throws MalformedURLException {
		RequestTransport transport = new JavaHttpTransport(
				getPortalServiceUrl());
		// Wrapping here rather than in callers means no client from this factory bypasses
		// connectivity tracking.
		transport = new PortalConnectivityMonitor(transport);
		return transport;
	}

	private static URL getPortalServiceUrl() throws MalformedURLException {
		SystemProperties sysprops = SystemProperties.getInstance();
		return new URL(sysprops.getPortalServiceURL());
	}
}

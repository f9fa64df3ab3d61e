/*
 * Starts a WebServiceHub, points DashboardHandler at a temporary dashboard folder and checks over
 * real HTTP that the folder's index page is served while a file beside the folder cannot be
 * reached. The hub is stopped after each test so the next start begins fresh.
 */
package com.peltanor.wptwebservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WebServiceHubTest {

	@AfterEach
	void stop() {
		WebServiceHub.stop();
	}

	private static HttpURLConnection get(String url) throws Exception {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	@Test
	void dashboardFilesAreServedAndNothingOutsideThem() throws Exception {
		File base = Files.createTempDirectory("hub").toFile();
		File root = new File(base, "dashboard");
		Files.createDirectories(root.toPath());
		Files.write(new File(root, "index.html").toPath(), "<html>dash</html>".getBytes(StandardCharsets.UTF_8));
		// secret.txt sits in the parent of the dashboard root, so reading it would mean leaving
		// the root.
		Files.write(new File(base, "secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
		WebServiceHub hub = WebServiceHub.start(true, true, false);
		assertNotNull(hub);
		DashboardHandler.initialize(root);
		DashboardHandler.register();

		HttpURLConnection page = get(DashboardHandler.getDashboardUrl());
		assertEquals(200, page.getResponseCode());
		try (InputStream in = page.getInputStream()) {
			assertEquals("<html>dash</html>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// %2e%2e is an encoded "..", and the request must end in 404 rather than resolve up to
		// secret.txt.
		assertEquals(404, get(hub.getBaseUrl() + "/dashboard/%2e%2e/secret.txt").getResponseCode());
	}
}

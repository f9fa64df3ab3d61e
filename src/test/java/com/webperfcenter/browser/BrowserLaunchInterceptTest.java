/*
 * Checks that the recorder serves the secure splash page and answers the image on it over TLS as
 * the render-test intercept. A recording is started on ports picked by the system. An HttpClient
 * that trusts the recording CA is then sent through the recorder's SSL port, as a browser would
 * be. It fetches the splash page, takes the first image source from it and loads that image over
 * https. The image must return status 200 as image/gif, and the render-test intercept must count
 * one use. The workspace property points at a temporary directory during the test and is put back
 * afterwards, together with the recording and port settings.
 */
package com.webperfcenter.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.net.http.server.proxy.UrlIntercept;
import com.webperfcenter.net.ssl.ServerCertificateManager;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.RecordCommand;
import com.webperfcenter.trainer.recorder.Recorder;

class BrowserLaunchInterceptTest {

	@TempDir
	Path _dir;
	/**
	 * The previous workspace property, null when it was unset.
	 */
	private String _workspace;

	@BeforeEach
	void useTemporaryWorkspace() {
		_workspace = System.getProperty("wpicore.workspace");
		System.setProperty("wpicore.workspace", _dir.toString());
	}

	@AfterEach
	void restore() {
		// Stops the recording so that no proxy is left running for later tests.
		Recorder.getInstance().setRecording(false);
		SystemProperties.getInstance().setManualConfigurePorts(false);
		// System.setProperty rejects a null value, so an unset property is restored by clearing
		// it.
		if (_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _workspace);
	}

	@Test
	void theSecureSplashPagesImageIsAnsweredOverTlsAsTheRenderTest() throws Exception {
		SystemProperties.getInstance().setManualConfigurePorts(true);
		// Port 0 lets the system choose free ports; the port actually in use is read back from the
		// recorder.
		SystemProperties.getInstance().setPort(0);
		SystemProperties.getInstance().setSecurePort(0);
		new RecordCommand("Splash", null, null).execute();
		// a browser that trusts the proxy's certificate authority, as the launched one does
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null input creates an empty key store, which then holds only the recording
		// CA.
		trusted.load(null, null);
		trusted.setCertificateEntry("recording", ServerCertificateManager.getInstance().getCACertificate());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		// Uses HTTP/1.1 with a 10 s connect timeout, and routes requests through the recorder's
		// SSL port.
		HttpClient browser = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(tls)
			.proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", Recorder.getInstance().getInUseSslPort()))).connectTimeout(Duration.ofSeconds(10)).build();
		UrlIntercept render_test = BrowserLaunchIntercept.getBrowserRenderTestIntercept();
		// Resetting the counter makes the final check count only the request made in this test.
		render_test.resetUsageCount();

		String page = browser.send(HttpRequest.newBuilder(URI.create(BrowserLaunchIntercept.getBrowserSecureSplashIntercept().getUrl())).build(),
			HttpResponse.BodyHandlers.ofString()).body();
		// Captures the src of the first img tag on the splash page.
		Matcher image = Pattern.compile("<img src=\"([^\"]*)\"").matcher(page);
		assertTrue(image.find(), page);
		// a secure page's plain image is loaded over TLS, if at all
		HttpResponse<byte[]> pixel = browser.send(HttpRequest.newBuilder(URI.create(image.group(1).replaceFirst("^http:", "https:")))
			.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofByteArray());

		assertEquals(200, pixel.statusCode());
		assertEquals("image/gif", pixel.headers().firstValue("Content-Type").orElse(null));
		// The image request must have been answered by the render-test intercept exactly once.
		assertEquals(1, render_test.getUsageCount());
	}
}

package com.webperfcenter.browser;

import java.nio.charset.StandardCharsets;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.server.proxy.UrlIntercept;
import com.webperfcenter.trainer.model.SystemProperties;

/**
 * The pages the recorder answers while a browser launched for a recording starts up: the splash
 * page (plain and secure) that tells the user the recording has started, and a small image it
 * shows, whose request proves that the browser rendered the page through the proxy. They sit at
 * the diagnostic addresses of the settings and never reach a server; each splash page takes the
 * image from its own root, plain or secure, and both count as the one render test.
 */
public class BrowserLaunchIntercept {

	static final String SPLASH_PAGE = "recording-started.html";
	static final String RENDER_TEST = "recording-render-test.gif";
	/** A transparent 1x1 GIF. */
	private static final byte[] PIXEL = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte)0x80, 0, 0, 0, 0, 0, (byte)0xff, (byte)0xff, (byte)0xff,
		'!', (byte)0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';' };

	private static UrlIntercept _splash, _secure_splash, _render_test;

	private BrowserLaunchIntercept() {
	}

	public static synchronized UrlIntercept getBrowserSplashIntercept() {
		if (_splash == null)
			_splash = new UrlIntercept(SystemProperties.getInstance().getDiagnosticRootUrl() + SPLASH_PAGE, splash(SystemProperties.getInstance().getDiagnosticRootUrl()), Integer.MAX_VALUE);
		return _splash;
	}

	public static synchronized UrlIntercept getBrowserSecureSplashIntercept() {
		if (_secure_splash == null)
			_secure_splash = new UrlIntercept(SystemProperties.getInstance().getDiagnosticRootSecureUrl() + SPLASH_PAGE, splash(SystemProperties.getInstance().getDiagnosticRootSecureUrl()), Integer.MAX_VALUE);
		return _secure_splash;
	}

	public static synchronized UrlIntercept getBrowserRenderTestIntercept() {
		if (_render_test == null) {
			HeaderSet headers = new HeaderSet();
			headers.addHeader(HeaderID.CONTENT_TYPE.getName(), "image/gif");
			headers.addHeader(HeaderID.CONTENT_LENGTH.getName(), Integer.toString(PIXEL.length));
			headers.addHeader("Cache-Control", "no-cache");
			headers.addHeader("Server", getVersionForInterceptResponses());
			final String secure_url = SystemProperties.getInstance().getDiagnosticRootSecureUrl() + RENDER_TEST;
			_render_test = new UrlIntercept(SystemProperties.getInstance().getDiagnosticRootUrl() + RENDER_TEST,
				new HttpResponse(new StatusLine(200, "OK"), headers, new MessageBody(PIXEL)), Integer.MAX_VALUE) {
				@Override
				public HttpResponse use(String url) {
					return super.use(secure_url.equals(url) ? getUrl() : url);
				}
			};
		}
		return _render_test;
	}

	/** The server name the intercepts' responses give. */
	public static String getVersionForInterceptResponses() {
		return "WPI-Core-Recorder/1.0";
	}

	private static HttpResponse splash(String root) {
		String page = "<!DOCTYPE html><html><head><title>Recording started</title></head><body>"
			+ "<h1>Recording started</h1><p>Browse the site to record it; stop the recording in the workbench.</p>"
			+ "<img src=\"" + root + RENDER_TEST + "\" alt=\"\"></body></html>";
		HttpResponse response = HttpResponseFactory.createOkBody(page.getBytes(StandardCharsets.UTF_8));
		response.getHeaders().addHeader("Cache-Control", "no-cache");
		response.getHeaders().addHeader("Server", getVersionForInterceptResponses());
		return response;
	}
}

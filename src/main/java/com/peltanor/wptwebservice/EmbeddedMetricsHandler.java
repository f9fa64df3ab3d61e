/*
 * Answers every request at /api/session with a small JSON object built from the load-test result
 * that the embedded dashboard context currently holds, or with 404 when it holds none. The handler
 * is a singleton: initialize creates it, and register then hands it to the running WebServiceHub,
 * which wraps it for logging and runs it on its request threads.
 */
package com.peltanor.wptwebservice;

import com.dalvinia.datamodel.metrics.loadtest.EmbeddedDashboardContext;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Serves the metrics of the session shown in the dashboard, as JSON. */
public class EmbeddedMetricsHandler implements HttpHandler {

	/**
	 * The hub matches this path as a prefix, so /api/session/x reaches this handler too.
	 */
	static final String CONTEXT = "/api/session";

	private static EmbeddedMetricsHandler INSTANCE;

	private EmbeddedMetricsHandler() {
	}

	public static synchronized void initialize() {
		INSTANCE = new EmbeddedMetricsHandler();
	}

	/** @return the handler once initialized, or null */
	public static synchronized EmbeddedMetricsHandler getInstance() {
		return INSTANCE;
	}

	/** Registers the handler with the running hub. */
	public static void register() {
		WebServiceHub hub = WebServiceHub.getInstance();
		if (hub == null)
			throw new IllegalStateException("WebServiceHub is not running");
		// initialize must have run first; before it, getInstance returns null and that null is
		// what gets registered.
		hub.addHandler(CONTEXT, getInstance());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			LoadtestResult result = EmbeddedDashboardContext.getInstance().getLoadtestResult();
			if (result == null) {
				// A length of -1 means the response has no body; the finally block still closes
				// the exchange.
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			// The name is the only string value and is escaped; the three numbers are written as
			// Java prints them, without quotes.
			String json = "{\"name\": \"" + escape(result.getName()) + "\", \"startTime\": " + result.getStartTime()
				+ ", \"stopTime\": " + result.getStopTime() + ", \"maxUsers\": " + result.getMaxUsers() + "}";
			byte[] content = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			// The length is the UTF-8 byte count, not json.length(), so names with non-ASCII
			// characters get a matching Content-Length.
			exchange.sendResponseHeaders(200, content.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content);
			}
		}
		finally {
			exchange.close();
		}
	}

	static String escape(String text) {
		if (text == null)
			return "";
		StringBuilder escaped = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\')
				escaped.append('\\').append(c);
			else if (c < 0x20)
				escaped.append(String.format("\\u%04x", (int) c));
			else
				escaped.append(c);
		}
		return escaped.toString();
	}
}

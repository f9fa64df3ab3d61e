/*
 * HTTP handler, registered under /dashboard/ with the running WebServiceHub, that serves files
 * from one resource folder. initialize must run before register or getDashboardUrl can use the
 * instance. Each request maps its path to a file under the root, answers 404 when the file is
 * missing or lies outside the root, and otherwise sends the whole file with a content type guessed
 * from its name.
 */
package com.peltanor.wptwebservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

/** Serves the dashboard's static files (HTML, scripts, styles) from its resource folder. */
public class DashboardHandler implements HttpHandler {

	static final String CONTEXT = "/dashboard/";
	private static final String INDEX = "index.html";

	/**
	 * This stays null until initialize runs; the static methods read it under the class lock.
	 */
	private static DashboardHandler INSTANCE;

	private final File _root;

	private DashboardHandler(File root) {
		_root = root;
	}

	/**
	 * A later call replaces the instance, but a handler already given to the hub keeps the old
	 * root.
	 */
	public static synchronized void initialize(File resource_dir) {
		INSTANCE = new DashboardHandler(resource_dir);
	}

	/** @return the handler once initialized, or null */
	public static synchronized DashboardHandler getInstance() {
		return INSTANCE;
	}

	/** Registers the handler with the running hub. */
	public static void register() {
		WebServiceHub hub = WebServiceHub.getInstance();
		if (hub == null)
			throw new IllegalStateException("WebServiceHub is not running");
		// The instance given to the hub is the one current at this moment.
		hub.addHandler(CONTEXT, getInstance());
	}

	/** @return the dashboard page's URL, or null while the hub or the handler is missing */
	public static String getDashboardUrl() {
		WebServiceHub hub = WebServiceHub.getInstance();
		if (hub == null || getInstance() == null)
			return null;
		return hub.getBaseUrl() + CONTEXT + INDEX;
	}

	File resolve(String path) throws IOException {
		// "/dashboard/js/app.js" maps to "js/app.js". A path without the prefix, or just
		// "/dashboard/", maps to index.html.
		String relative = path.startsWith(CONTEXT) ? path.substring(CONTEXT.length()) : "";
		if (relative.isEmpty())
			relative = INDEX;
		// Making the path canonical resolves ".." and symbolic links before the containment check.
		File file = new File(_root, relative).getCanonicalFile();
		// Any file that resolves outside the root gives null, which handle answers with 404.
		if (!file.toPath().startsWith(_root.getCanonicalFile().toPath()))
			return null;
		return file;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			File file = resolve(exchange.getRequestURI().getPath());
			if (file == null || !file.isFile()) {
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] content = Files.readAllBytes(file.toPath());
			String type = URLConnection.guessContentTypeFromName(file.getName());
			// The extensions .js and .css are set by hand; any other name the guess does not know
			// is sent as application/octet-stream.
			if (file.getName().endsWith(".js"))
				type = "text/javascript";
			else if (file.getName().endsWith(".css"))
				type = "text/css";
			exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
			// The whole file is read into memory first, so its exact byte count can be sent as a
			// fixed length.
			exchange.sendResponseHeaders(200, content.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content);
			}
		}
		finally {
			// The exchange is closed in every case, including 404s and read errors, which still
			// reach the caller.
			exchange.close();
		}
	}
}

/*
 * Runs one process-wide HTTP server bound to the loopback address and lets handlers attach to path
 * prefixes on it. start creates the singleton at most once, on port 7080 or on a port the system
 * assigns, and getInstance hands it to the handlers that register. stop shuts the server and its
 * thread pool and clears the singleton, so start can build a new one. Every registered handler is
 * wrapped so that each request can be logged before it is passed on.
 */
package com.peltanor.wptwebservice;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.util.Debug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The plug-in's own local web service: one HTTP server on the loopback address, to which the
 * handlers register their paths. It is never reachable from another machine.
 */
public class WebServiceHub {

	/** The port used when no free port is asked for. */
	public static final int DEFAULT_PORT = 7080;

	private static WebServiceHub INSTANCE;

	private final HttpServer _server;
	private final ExecutorService _executor;
	private final boolean _log_requests;

	private WebServiceHub(int port, boolean daemon, boolean log_requests) throws IOException {
		_log_requests = log_requests;
		// A backlog of 0 lets the system pick its default queue length; port 0 binds any free
		// port, which getPort then reads back from the bound address.
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// The cached pool gives each concurrent request a thread and reuses idle ones; daemon
		// threads don't keep the JVM alive.
		_executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "WebServiceHub");
			thread.setDaemon(daemon);
			return thread;
		});
		_server.setExecutor(_executor);
		_server.start();
	}

	/**
	 * Starts the hub once; later calls keep the running hub.
	 * @param daemon        whether the request threads are daemon threads
	 * @param any_free_port a free port chosen by the system, else {@link #DEFAULT_PORT}
	 * @param log_requests  whether each request is written to the debug log
	 */
	public static synchronized WebServiceHub start(boolean daemon, boolean any_free_port, boolean log_requests) {
		if (INSTANCE == null) {
			try {
				// On failure, for example when 7080 is already in use, the error is logged,
				// INSTANCE stays null, null is returned, and a later call tries again.
				INSTANCE = new WebServiceHub(any_free_port ? 0 : DEFAULT_PORT, daemon, log_requests);
				Debug.log.out("WebServiceHub: listening on 127.0.0.1:" + INSTANCE.getPort());
			}
			catch (IOException e) {
				Debug.log.out("WebServiceHub: could not start", e);
			}
		}
		return INSTANCE;
	}

	/** @return the running hub, or null */
	public static synchronized WebServiceHub getInstance() {
		return INSTANCE;
	}

	public static synchronized void stop() {
		if (INSTANCE != null) {
			// stop(0) doesn't wait for running exchanges; shutdownNow then interrupts the pool's
			// threads.
			INSTANCE._server.stop(0);
			INSTANCE._executor.shutdownNow();
			INSTANCE = null;
		}
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** Serves the requests whose path starts with the context path. */
	public void addHandler(String context_path, HttpHandler handler) {
		// createContext throws IllegalArgumentException when the path is already registered, so
		// each context path can be added only once per hub.
		_server.createContext(context_path, exchange -> {
			if (_log_requests)
				Debug.log.out("WebServiceHub: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
			handler.handle(exchange);
		});
	}
}

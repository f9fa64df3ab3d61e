/*
 * Serves fixed HTML pages from an in-process HTTP server on the loopback address, and builds
 * stepped testcases that drive a browser over them. The constructor sets the workspace and
 * headless properties and starts the server; close stops it and puts the properties back, so every
 * construction must be paired with close. The static helpers wrap fixed text in data sources and
 * actions in single-action steps, and testcase commits the steps in order to a new testcase.
 */
package com.dalvinia.realbrowsers.model;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dalvinia.realbrowsers.model.actions.Action;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorDescriptor;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Pages on 127.0.0.1 for the real-browser tests: a start page with a link to a form, the form, a
 * form with a list and no button, and the page the forms send to, which greets the name given;
 * and the steps of testcases that visit them. While they are served, the plug-in's workspace is the
 * test's folder and browsers start headless.
 */
public class TestPages implements AutoCloseable {

	/**
	 * Bound to port 0, so the system picks a free port, which url reads back from the bound
	 * address.
	 */
	private final HttpServer _server;
	/**
	 * The workspace property's value before construction, or null if it was unset; close restores
	 * or clears it on that basis.
	 */
	private final String _old_workspace;

	public TestPages(Path workspace) throws IOException {
		// setProperty returns the earlier value, which is what close needs to restore.
		_old_workspace = System.setProperty("wpicore.workspace", workspace.toString());
		System.setProperty("wpicore.browser.headless", "true");
		// A backlog of 0 leaves the connection queue length to the system default.
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// One handler at / receives every path, because contexts match by prefix.
		_server.createContext("/", this::answer);
		_server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + _server.getAddress().getPort() + path;
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body;
		// Routes on the exact path, and any other path, including /, gets the start page.
		if (path.equals("/form"))
			body = "<title>Form</title><form action='/hello'><input type='text' name='who'><button type='submit'>Send</button></form>";
		else if (path.equals("/choose"))
			body = "<title>Choose</title><form action='/hello'><select name='who'><option>Bob</option><option>Carol</option></select><input type='text' name='note'></form>";
		else if (path.equals("/hello"))
			body = "<title>Hello</title><p id='greeting'>Hello " + URLDecoder.decode(query == null ? "" : query.replaceAll("^who=|&.*$", ""), "UTF-8") + "</p>";
		else
			body = "<title>Start</title><a id='next' href='/form'>To the form</a>";
		// Every page gets the same doctype, html and body wrapper; the byte length, not the string
		// length, goes in the header, so non-ASCII names are counted right.
		byte[] bytes = ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		// Sending the exact length makes the response fixed-length rather than chunked.
		exchange.sendResponseHeaders(200, bytes.length);
		// Closing the body stream completes the exchange.
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		// stop(0) returns without waiting for exchanges still in progress.
		_server.stop(0);
		System.clearProperty("wpicore.browser.headless");
		// A null earlier value means the property was unset before construction, so it is cleared
		// rather than set.
		if (_old_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _old_workspace);
	}

	@SuppressWarnings("unchecked")
	public static FixedValueSource<Object> text(String text) {
		// Each value gets its own user-initiated context.
		return new FixedValueSource<Object>(DataSourceInitializer.createUserInitiatedContext(), text);
	}

	public static Step step(Action action) {
		return new SingleActionStep(action);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Step goTo(String url) {
		GotoUrlAction action = new GotoUrlAction();
		action.setDatasource((FixedValueSource) text(url));
		return step(action);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Step click(ElementLocatorDescriptor how, String what) {
		ClickElementAction action = new ClickElementAction();
		// how.create builds the locator from the given text; for example ID with next finds the
		// start page's link.
		action.setLocator(how.create((FixedValueSource) text(what)));
		return step(action);
	}

	public static SteppedTestcase testcase(Step... steps) {
		SteppedTestcase testcase = new SteppedTestcase();
		testcase.setName("Visit");
		// The steps are copied into an ArrayList before the lambda appends them to the builder's
		// list.
		List<Step> added = new ArrayList<Step>(Arrays.asList(steps));
		// modifyStructure's function receives the current step list and returns the new one; here
		// it appends the steps in argument order, and commit applies the change.
		testcase.commit(testcase.newModificationBuilder().modifyStructure(list -> {
			list.addAll(added);
			return list;
		}));
		return testcase;
	}

}

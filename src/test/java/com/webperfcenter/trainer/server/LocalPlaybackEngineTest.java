/*
 * Drives the LocalPlaybackEngine singleton through receiveCommand, whose array holds a command
 * name followed by its arguments. The first test checks answers, argument errors and the states in
 * which commands are allowed across startTest and stopTest. The second runs one user against a
 * local server under a network speed limit and measures its page time. Because the engine outlives
 * each test, teardown restores the default capacity and clears the workspace and variable
 * properties.
 */
package com.webperfcenter.trainer.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;

import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalPlaybackEngineTest
{
	@TempDir
	Path _dir;

	private final LocalPlaybackEngine _engine = LocalPlaybackEngine.getInstance();

	@BeforeEach
	void useTemporaryWorkspace()
	{
		System.setProperty("wpicore.workspace", _dir.toString());
	}

	@AfterEach
	void restore() throws Exception
	{
		System.clearProperty("wpicore.workspace");
		// The first test sets capacity to 100, and without this reset the singleton would carry
		// that value into later tests.
		_engine.receiveCommand(new Object[] { "setMaximumCapacity", LocalPlaybackEngine.DEFAULT_CAPACITY });
		System.clearProperty("loadengine.test.variable");
	}

	@Test
	void theEngineAnswersTheCommandsTypedInTheCommandDialog() throws Exception
	{
		// A numeric string is accepted, and the answer is the new capacity as an integer.
		assertEquals(100, _engine.receiveCommand(new Object[] { "setMaximumCapacity", "100" }));
		assertTrue(_engine.receiveCommand(new Object[] { "runGC" }) instanceof Long);
		_engine.receiveCommand(new Object[] { "setGlobalVariable", "loadengine.test.variable", "42" });
		assertEquals("42", System.getProperty("loadengine.test.variable"));
		// resetErrorLimiter is refused while no test runs, but the same call is accepted once
		// startTest has run.
		assertThrows(IllegalStateException.class, () -> _engine.receiveCommand(new Object[] { "resetErrorLimiter", "5", "5" }));
		// A non-numeric argument and an unknown command are both rejected as illegal arguments.
		assertThrows(IllegalArgumentException.class, () -> _engine.receiveCommand(new Object[] { "setMaximumCapacity", "many" }));
		assertThrows(IllegalArgumentException.class, () -> _engine.receiveCommand(new Object[] { "format" }));

		// startTest answers with the capacity set above, even for an empty profile.
		assertEquals(100, _engine.receiveCommand(new Object[] { "startTest", new LoadProfile("Empty"), new ArrayList<Object>() }));
		try
		{
			// A second start while a test runs is refused.
			assertThrows(IllegalStateException.class, () -> _engine.receiveCommand(new Object[] { "startTest", new LoadProfile("Second"), null }));
			_engine.receiveCommand(new Object[] { "resetErrorLimiter", "5", "5" });
			assertEquals(0, ((EngineSample) _engine.receiveCommand(new Object[] { "getSample" }))._users);
		}
		finally
		{
			// stopTest runs in finally so the engine never stays running, and it answers with the
			// last sample.
			EngineSample last = (EngineSample) _engine.receiveCommand(new Object[] { "stopTest", Boolean.TRUE });
			assertEquals(100, last._capacity);
		}
		assertEquals(100, ((EngineSample) _engine.receiveCommand(new Object[] { "getSample" }))._capacity);
		// setUsers is refused once the test has stopped.
		assertThrows(IllegalStateException.class, () -> _engine.receiveCommand(new Object[] { "setUsers", 1 }));
	}

	@Test
	void aUserTakesAsLongAsItsEntrysNetworkSpeedSays() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Every answer is 16384 bytes, sent with that exact length.
			exchange.sendResponseHeaders(200, 16384);
			exchange.getResponseBody().write(new byte[16384]);
			exchange.close();
		});
		server.start();
		try
		{
			HTTPTestCase testcase = new HTTPTestCase("Download");
			// The recorded response says Content-Length 0, but replay downloads the server's real
			// 16 KB.
			testcase.add(new WebPage(new HttpTransaction(
				HttpAssembler.parseRequest(("GET /file HTTP/1.1\r\nHost: 127.0.0.1:" + server.getAddress().getPort() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)),
				HttpAssembler.parseResponse("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)), false)));
			LoadProfileEntry entry = new LoadProfileEntry(testcase);
			// One repeat and no think time make the user fetch the page exactly once. 128 * 1024
			// bits per second is 16384 bytes per second, so the download takes about 1000 ms.
			entry.setMaximumRepeats(1);
			entry.setThinkTimeGenerator(null);
			entry.setSpeed(new NetworkSpeedSetting("128K", 128 * 1024));
			LoadProfile profile = new LoadProfile("Slow");
			profile.add(entry);
			_engine.receiveCommand(new Object[] { "startTest", profile, null });
			EngineSample.Counter page = new EngineSample.Counter();
			try
			{
				_engine.receiveCommand(new Object[] { "setUsers", 1 });
				// Polls every 100 ms for up to 10 s, adding the counter from each sample until a
				// page is counted.
				for (long end = System.currentTimeMillis() + 10000; page._count == 0 && System.currentTimeMillis() < end; Thread.sleep(100))
					page.add(((EngineSample) _engine.receiveCommand(new Object[] { "getSample" })).getCounter("0/0"));
			}
			finally
			{
				_engine.receiveCommand(new Object[] { "stopTest", Boolean.TRUE });
			}
			// 16 KB and the headers at 16 KB a second
			assertEquals(1, page._count);
			assertEquals(0, page._failures);
			// The lower bound 950 allows slight timing jitter below the expected 1000 ms; 3000
			// leaves room for a slow machine.
			assertTrue(page._total >= 950 && page._total < 3000, page._total + " ms");
		}
		finally
		{
			server.stop(0);
		}
	}
}

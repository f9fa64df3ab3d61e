/*
 * Replays a two-page testcase, with one plain and one secure transaction, through ReplaySimulator.
 * It checks that the replay has no errors and that each replayed response body equals the recorded
 * answer. The transactions are parsed from raw HTTP text, so the Host and Content-Length headers
 * are real header lines. Each test points the wpicore.workspace property at a fresh temporary
 * folder and restores it afterwards.
 */
package com.dalvinia.plugin.wpicore.wizards.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;

/**
 * The diagnostic replay of the configuration wizards: the virtual user's requests, plain and
 * secure, go to the local diagnostic servers, which answer with the recorded responses.
 */
class ReplaySimulatorTest {

	@BeforeEach
	void setUp() throws Exception {
		// The old value is saved before it is replaced, so tearDown can restore it, or clear the
		// property when none was set.
		_old_workspace = System.getProperty("wpicore.workspace");
		System.setProperty("wpicore.workspace", Files.createTempDirectory("simulator").toString());
	}

	@AfterEach
	void tearDown() {
		if (_old_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _old_workspace);
	}

	private static HttpTransaction recorded(String path, String answer, boolean secure) throws Exception {
		// ISO-8859-1 maps each character to one byte, so answer.length() is the byte count that
		// Content-Length must give: 5 for alpha and 4 for beta.
		return new HttpTransaction(HttpAssembler.parseRequest(("GET " + path + " HTTP/1.1\r\nHost: shop.example\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1)),
			HttpAssembler.parseResponse(("HTTP/1.1 200 OK\r\nContent-Length: " + answer.length() + "\r\n\r\n" + answer).getBytes(StandardCharsets.ISO_8859_1)), secure);
	}

	@Test
	void replaysAgainstTheDiagnosticServers() throws Exception {
		HTTPTestCase testcase = new HTTPTestCase("Shop");
		testcase.add(new WebPage(recorded("/a", "alpha", false)));
		// The true flag makes the second transaction secure, so the replay must also pass through
		// the secure diagnostic server.
		testcase.add(new WebPage(recorded("/b", "beta", true)));

		// The simulator gets a new, empty repository, and runReplay returns the finished replay.
		HTTPTestCaseReplay replay = new ReplaySimulator(new WptRepository(), testcase).runReplay();

		assertNotNull(replay);
		// The error list is the assertion message, so a failed replay shows its errors.
		assertEquals(0, replay.getResult().getErrors().size(), String.valueOf(replay.getResult().getErrors()));
		// The bodies are read from the replayed testcase, so they show that each request reached a
		// server that answered with the recorded response.
		assertEquals("alpha", new String(replay.getTestcase().getPage(0).getTransaction(0).getResponse().getContentBytes(), StandardCharsets.ISO_8859_1));
		assertEquals("beta", new String(replay.getTestcase().getPage(1).getTransaction(0).getResponse().getContentBytes(), StandardCharsets.ISO_8859_1));
	}

	private String _old_workspace;
}

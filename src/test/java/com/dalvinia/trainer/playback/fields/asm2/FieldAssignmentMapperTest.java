/*
 * Checks the whole field-assignment flow. The mapper scans a test case for values that an earlier
 * response sets and a later request sends. Applying its command swaps the request value for a
 * user-state source and adds an extractor to the earlier transaction. Running that extractor
 * refills the state so the request assembles as recorded, and undoing the command removes both
 * changes. The workspace and config system properties point into a temporary directory while this
 * runs and are set back afterwards. A second test checks that an empty value cannot make detection
 * search forever.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FieldAssignmentMapperTest {
	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void valueFromAnEarlierResponseIsExtractedAndSentBack(@TempDir Path dir) throws Exception {
		// setProperty returns the earlier value, which is kept so that restore can put it back.
		String workspace = System.setProperty("wpicore.workspace", dir.resolve("workspace").toString());
		String config = System.setProperty("wpicore.config", dir.resolve("config").toString());
		try {
			check();
		} finally {
			restore("wpicore.workspace", workspace);
			restore("wpicore.config", config);
		}
	}

	/**
	 * A null earlier value means the property was not set, so it is cleared instead of being set
	 * to null.
	 */
	private static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	private static void check() throws Exception {
		// The first response holds an input with value abc123, which the later request sends as
		// sid.
		HttpTransaction form = new HttpTransaction(HttpAssembler.parseRequest(bytes("GET /form HTTP/1.1\r\nHost: h\r\n\r\n")),
			HttpAssembler.parseResponse(bytes("HTTP/1.1 200 OK\r\nContent-Length: 42\r\n\r\n<input name=\"sid\" value=\"abc123\"> page=1")), false);
		String sent = "GET /next?sid=abc123&page=1 HTTP/1.1\r\nHost: h\r\n\r\n";
		HttpTransaction next = new HttpTransaction(HttpAssembler.parseRequest(bytes(sent)), null, false);
		HTTPTestCase testcase = new HTTPTestCase("t");
		testcase.add(new WebPage(form));
		testcase.add(new WebPage(next));

		// The mapper reads both pages of the test case in order, so it can only pair a request
		// value with a response that comes before it.
		FieldAssignmentMapper mapper = new FieldAssignmentMapper(new FieldAssignmentDetectorContext(), testcase);
		mapper.findAssignments();
		ApplyFieldAssignmentMapCommand command = ApplyFieldAssignmentMapCommand.createApplyAsmCommand(mapper);
		command.execute();

		// Child 1 of PATHQUERY is the query, and its child 0 is the sid pair.
		NameValueFieldFacade sid = (NameValueFieldFacade)new HttpRequestFieldFacade(next).getUrl().getComponents().get("PATHQUERY").getChildren().get(1).getChildren().get(0);
		assertInstanceOf(UserStateSource.class, sid.getNaturalValue().getCurrentSource(true));
		// "page" is too short a value to be taken for a dynamic one
		assertEquals(1, form.getExtractors().size());
		UserState state = new UserState();
		// Running every extractor against the recorded response fills the state with sid, so
		// assembling with that state gives back the exact recorded request.
		for (HttpExtractor extractor : form.getExtractors())
			extractor.extractData(form.getRequest(), form.getResponse(), state, form);
		assertEquals(sent, DataSourceAssembler.getValueAsString(new DataSourceAssembler(state), next.getRequestDataSource()));

		// Undo must take back both sides: the extractor added to the form page and the replaced
		// source of sid.
		command.undo();
		assertEquals(0, form.getExtractors().size());
		assertInstanceOf(com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource.class, sid.getNaturalValue().getCurrentSource(true));
	}

	@Test
	void emptyValueUnderARuleWithoutMinimumLengthEndsTheSearch() throws Exception {
		HttpTransaction page = new HttpTransaction(HttpAssembler.parseRequest(bytes("GET / HTTP/1.1\r\nHost: h\r\n\r\n")),
			HttpAssembler.parseResponse(bytes("HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\nabc")), false);
		// A pattern that matches anything, with a minimum length of 0, lets an empty value match
		// at every position, so the run is bounded by a timeout and must end with no result.
		FieldAssignmentDetector detector = new FieldAssignmentDetector("any", Pattern.compile(".*"), Collections.<String>emptyList(), 0);
		assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10),
			() -> detector.detect("sid", "", Collections.singletonList(page), new FieldNameEquivalencyContext())));
	}
}

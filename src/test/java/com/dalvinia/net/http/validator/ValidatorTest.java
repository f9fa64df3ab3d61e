/*
 * Runs the status, size and content validators against a fixed response. A null result means the
 * response passed, and any other result is a failure. The status and size tests check which limits
 * are in force, and the content tests cover plain text, inverted matching, regular expressions, an
 * invalid pattern, and non-ASCII text.
 */
package com.dalvinia.net.http.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

class ValidatorTest {

	/**
	 * The body is 14 bytes long in ISO-8859-1, which the size limits below are set around.
	 */
	private static final HttpResponse OK = HttpResponseFactory.createOkBody("Welcome, alice".getBytes(StandardCharsets.ISO_8859_1));

	@Test
	void statusValidatorPassesOnlyItsCodes() {
		// Duplicate codes collapse and the rest are listed in ascending order, so 302, 200, 200
		// reads as "200, 302".
		FreeformStatusValidator validator = new FreeformStatusValidator(Arrays.asList(302, 200, 200));
		assertEquals("200, 302", validator.getStatusCodesList());
		assertNull(validator.validate(null, OK, new UserState()));
		assertNotNull(new FreeformStatusValidator(Arrays.asList(404)).validate(null, OK, new UserState()));
		// A missing response fails even when its status is one of the allowed codes.
		assertNotNull(validator.validate(null, null, new UserState()));

		HttpTransaction txn = new HttpTransaction(null, HttpResponseFactory.createRedirect("/x", null), false);
		// The default validator takes its only code from the transaction's response, here the
		// redirect's 302.
		assertEquals("302", FreeformStatusValidator.newDefaultFromTransaction(txn).getStatusCodesList());
	}

	@Test
	void sizeValidatorChecksOnlyTheLimitsThatAreSet() {
		// -1 leaves a limit unset, so with both unset any size passes.
		SizeValidator validator = new SizeValidator(-1, -1);
		assertNull(validator.validate(null, OK, null));
		validator.setMinSize(15);
		// A minimum of 15 is above the 14-byte body, so the check fails.
		assertNotNull(validator.validate(null, OK, null));
		validator.setMinSize(14);
		validator.setEqualSize(13);
		// A minimum of 14 passes, but an exact size of 13 fails.
		assertNotNull(validator.validate(null, OK, null));
		validator.setEqualSize(-1);
		validator.setMaxSize(14);
		// With the exact size unset again, a maximum equal to the body size passes.
		assertNull(validator.validate(null, OK, null));
	}

	@Test
	void contentValidatorLooksForTextOrExpression() {
		ContentValidator validator = new ContentValidator();
		validator.setContentSource(new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "alice"));
		assertNull(validator.validate(null, OK, new UserState()));
		// Inverting the match turns finding the text into a failure.
		validator.setMatchIsError(true);
		assertNotNull(validator.validate(null, OK, new UserState()));

		validator.setMatchIsError(false);
		validator.setTreatAsRegularExpression(true);
		// $ anchors the match at the end of the body, and \w+ takes the whole name before it.
		validator.setContentSource(new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "Welcome, \\w+$"));
		assertNull(validator.validate(null, OK, new UserState()));
		validator.setContentSource(new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "(unclosed"));
		// An unclosed group cannot compile; the validator reports it as a failure rather than
		// throwing.
		assertNotNull(validator.validate(null, OK, new UserState()));
	}

	@Test
	void expressionFindsNonAsciiTextInUtf8Content() {
		ContentValidator validator = new ContentValidator();
		validator.setTreatAsRegularExpression(true);
		validator.setContentSource(new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "Caf\u00e9 \\w+"));
		// The body's é is two UTF-8 bytes, so this pass needs the content decoded as UTF-8 for the
		// pattern's é and \w+ to match.
		assertNull(validator.validate(null, HttpResponseFactory.createOkBody("Caf\u00e9 ouvert".getBytes(StandardCharsets.UTF_8)), new UserState()));
	}
}

/*
 * Checks that an error exclusion rule matches an error only when every pattern set on it matches,
 * and that a rule with no pattern or with a pattern that does not compile is invalid and matches
 * nothing.
 */
package com.webperfcenter.trainer.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.webperfcenter.util.Error;

class ErrorExclusionRuleTest {

	@Test
	void everyPatternSetMustMatch() {
		ErrorExclusionRule rule = new ErrorExclusionRule("timeouts");
		assertFalse(rule.isValid(), "a rule without a pattern excludes nothing");
		rule.setDescriptionPattern("time(d)? ?out");
		// The upper-case TIMED OUT still matches the lower-case pattern, so description matching
		// ignores case.
		assertTrue(rule.matches(new Error("Connection TIMED OUT")));
		assertFalse(rule.matches(new Error("Connection refused")));

		rule.setStatusCodePattern("^5\\d\\d$");
		// Once a status code pattern is set it must match too, and an error built from a
		// description alone has no response code for it to match.
		assertFalse(rule.matches(new Error("Connection timed out")), "an error without a response has no status code");

		// "[" is not a valid regular expression, so the rule turns invalid and then matches no
		// error at all, even one its description pattern accepts.
		rule.setStatusCodePattern("[");
		assertFalse(rule.isValid());
		assertFalse(rule.matches(new Error("Connection timed out")));
	}
}

/*
 * Checks EC2ServerAdapter.tagValuesContain against a fixed three-tag map. A term matches when any
 * tag value contains it, with surrounding spaces and case ignored, while tag keys, blank terms and
 * a null map never match.
 */
package com.peltanor.serveranalysis.aws;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EC2ServerAdapterTest
{
	private static Map<String, String> tags()
	{
		Map<String, String> tags = new HashMap<String, String>();
		tags.put("Name", "web-1");
		tags.put("env", "Production");
		tags.put("team", "checkout");
		return tags;
	}

	/** The rule the tag-rule CloudWatch monitors find their instances by. */
	@Test
	void tagSearchMatchesValuesIgnoringCaseAndNeverKeysOrBlankTerms()
	{
		assertTrue(EC2ServerAdapter.tagValuesContain(tags(), "prod"));
		assertTrue(EC2ServerAdapter.tagValuesContain(tags(), " WEB "));
		// "team" appears only as a key, never as a value, so it must not match.
		assertFalse(EC2ServerAdapter.tagValuesContain(tags(), "team"));
		assertFalse(EC2ServerAdapter.tagValuesContain(tags(), "  "));
		assertFalse(EC2ServerAdapter.tagValuesContain(null, "prod"));
	}
}

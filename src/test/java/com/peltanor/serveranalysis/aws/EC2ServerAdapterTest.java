package com.peltanor.serveranalysis.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

	@Test
	void tagSearchMatchesValuesIgnoringCaseAndNeverKeysOrBlankTerms()
	{
		assertTrue(EC2ServerAdapter.tagValuesContain(tags(), "prod"));
		assertTrue(EC2ServerAdapter.tagValuesContain(tags(), " WEB "));
		assertFalse(EC2ServerAdapter.tagValuesContain(tags(), "team"));
		assertFalse(EC2ServerAdapter.tagValuesContain(tags(), "  "));
		assertFalse(EC2ServerAdapter.tagValuesContain(null, "prod"));
	}

	@Test
	void tagsAreShownSortedWithoutNameAndTheNameTagNamesTheInstance()
	{
		assertEquals("env=Production, team=checkout", EC2ServerAdapter.formatTagsExcludingName(tags()));

		EC2ServerAdapter adapter = new EC2ServerAdapter("i-123", "us-east-1");
		assertEquals("i-123", adapter.getDisplayName());
		adapter.setTags(tags());
		assertEquals("web-1", adapter.getDisplayName());
		assertEquals("ec2-us-east-1-i-123", adapter.getStorageKey());
	}
}

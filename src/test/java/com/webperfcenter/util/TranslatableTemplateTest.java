/*
 * Checks how a template is split into parallel lists of tokens and strings: a bracketed title,
 * literal text, and placeholders mapped to their parameters by index.
 */
package com.webperfcenter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TranslatableTemplateTest {
	@Test
	void templateIsSplitIntoTitleTextAndParameters() {
		TranslatableTemplate<String> t = new TranslatableTemplate<String>("[Click] {1} on {0}", null, "TITLE", Arrays.asList("P0", "P1"));
		// Tokens line up with the strings: the title, null for literal text, and the parameter
		// named by each placeholder, so {1} gives P1.
		assertEquals(Arrays.asList("TITLE", null, "P1", null, "P0"), t.getTokenSegments());
		assertEquals(Arrays.asList("Click", " ", "{1}", " on ", "{0}"), t.getStringSegments());
		assertEquals("Click", TranslatableTemplate.getTitleString("[Click] {1} on {0}"));
	}

	@Test
	void templateWithoutPlacesStillShowsTitleAndEveryParameter() {
		// A template without a bracketed title or placeholders still gives the title token, a null
		// for its text, and then every parameter, including one added later.
		TranslatableTemplate<String> t = new TranslatableTemplate<String>("Step.template", null, "TITLE", Arrays.asList("P0"));
		t.addParameter("P1");
		assertEquals(Arrays.asList("TITLE", null, "P0", "P1"), t.getTokenSegments());
		assertEquals("Step.template", TranslatableTemplate.getTitleString("Step.template"));
	}
}

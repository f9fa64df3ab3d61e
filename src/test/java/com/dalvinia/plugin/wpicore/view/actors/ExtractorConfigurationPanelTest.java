/*
 * Checks the static helpers behind the extractor configuration panels. These are the regular
 * expression panel's occurrence setup and group search, the delimited string panel's search
 * between a prefix and a suffix, and the filter on variable names suggested to the non-regex
 * panels. The search helpers return Position arrays holding offsets into the searched text, and an
 * empty array when nothing is found.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.eclipse.jface.text.Position;
import org.junit.jupiter.api.Test;

class ExtractorConfigurationPanelTest
{
	@Test
	void theConfiguredGroupsOfTheChosenMatchAreExtracted() throws Exception
	{
		// Group 0 unused, group 1 kept in "id": from the second match.
		RegExExtractor extractor = new RegExExtractor(Pattern.compile("id=(\\d+)"),
			RegExExtractorConfigurationPanel.createOccurrences(2, new String[] {null, " id "}, new DataSource[2]),
			IVariableDecoder.NULL_DECODER, HttpMessageFilters.CONTENT, null);
		UserState state = new UserState();
		// Only the second match, id=34, is configured, so its group 1 is stored under the name id
		// without the spaces of " id "; id=12 is skipped.
		extractor.extractData(null, HttpResponseFactory.createOkBody("id=12 id=34".getBytes(StandardCharsets.ISO_8859_1)), state, null);
		assertEquals("34", new String(state.getVariable("id"), StandardCharsets.ISO_8859_1));
		// without the chosen match the value is not found
		assertThrows(ExtractorSourceNotFoundException.class,
			() -> extractor.extractData(null, HttpResponseFactory.createOkBody("id=12".getBytes(StandardCharsets.ISO_8859_1)), new UserState(), null));

		// In "id=12 id=34" the second match starts at offset 6, so its group 1, the digits 34,
		// lies at offset 9 with length 2.
		Position[] groups = RegExExtractorConfigurationPanel.findGroups("id=12 id=34", Pattern.compile("id=(\\d+)"), 2, 2);
		assertEquals(9, groups[1].offset);
		assertEquals(2, groups[1].length);
		// With a single match there is no second one to report, and the result is an empty array
		// rather than null.
		assertEquals(0, RegExExtractorConfigurationPanel.findGroups("id=12", Pattern.compile("id=(\\d+)"), 2, 2).length);
	}

	@Test
	void theDelimitedValueIsFoundAfterTheChosenPrefix()
	{
		// The second prefix a=" ends at offset 9, where the value 22 begins. The value runs for 2
		// characters up to the next quote.
		Position[] found = StringDelimitedExtractorConfigurationPanel.findValue("a=\"1\" a=\"22\"", "a=\"", "\"", 2);
		assertEquals(9, found[0].offset);
		assertEquals(2, found[0].length);
		// An empty suffix takes the rest of the text; a missing suffix finds nothing.
		assertEquals(3, StringDelimitedExtractorConfigurationPanel.findValue("x=abc", "x=", "", 1)[0].length);
		assertEquals(0, StringDelimitedExtractorConfigurationPanel.findValue("x=abc", "x=", ";", 1).length);
		// A prefix that never occurs also yields an empty array, even when the suffix is empty.
		assertEquals(0, StringDelimitedExtractorConfigurationPanel.findValue("x=abc", "y=", "", 1).length);
	}

	@Test
	void onlySingleVariableNamesAreSuggestedToTheNonRegexPanels()
	{
		// "*value" is the name the "Extract from Response Content" datasource asks for
		assertArrayEquals(new String[] {"user_id", "*value"},
			ExtractorEditPane.filterMultiVariableSuggestions(new String[] {"user_id", "*value", "a,b"}));
	}
}

/*
 * Tests two static helpers of ProfileEditTable. setEntryValue parses a cell edit into one column
 * of a LoadProfileEntry and returns whether it was accepted, and copyInto rebuilds a copied entry
 * against a target repository. A rejected value must leave the entry as it was.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.repository.WptRepository;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfileEntry;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileEditTableTest
{
	@TempDir
	Path _dir;

	@Test
	void editedNumbersMustBeWholeAndNotNegative()
	{
		LoadProfileEntry entry = new LoadProfileEntry(new HTTPTestCase("Shop"));
		// Surrounding spaces are accepted, and " 250 " becomes a delay of 250.
		assertTrue(ProfileEditTable.setEntryValue(entry, ProfileEditPanel.DELAY, " 250 "));
		assertEquals(250, entry.getDelayMs());
		// A negative number is refused.
		assertFalse(ProfileEditTable.setEntryValue(entry, ProfileEditPanel.DELAY, "-1"));
		assertFalse(ProfileEditTable.setEntryValue(entry, ProfileEditPanel.REPEATS, "many"));
		// The refused edits changed nothing: the delay is still 250, and the repeats keep the 0 of
		// a new entry.
		assertEquals(250, entry.getDelayMs());
		assertEquals(0, entry.getMaximumRepeats());

		// The start column takes a number, not text; 1 selects RANDOM, while 5 is refused.
		assertTrue(ProfileEditTable.setEntryValue(entry, ProfileEditPanel.VU_START, 1));
		assertSame(LoadProfileEntry.StartMode.RANDOM, entry.getStartMode());
		assertFalse(ProfileEditTable.setEntryValue(entry, ProfileEditPanel.VU_START, 5));

		// A blank redirect is accepted and clears the host to null instead of storing spaces.
		assertTrue(ProfileEditTable.setEntryValue(entry, ProfileEditPanel.REDIRECT, "  "));
		assertNull(entry.getRedirectHost());
	}

	@Test
	void pastedEntriesUseTheTestcaseOfTheSameNameInTheTargetRepository() throws Exception
	{
		WptRepository target = new WptRepository(new File(_dir.toFile(), "Target.wpt"));
		HTTPTestCase shop = new HTTPTestCase("Shop");
		target.addTestcase(shop);
		LoadProfileEntry copied = new LoadProfileEntry(new HTTPTestCase("Shop"));
		copied.setDelayMs(100);
		copied.setMaximumRepeats(3);

		// The pasted entry refers to the target's own "Shop" object, found by name rather than
		// copied over, and it carries the delay and repeats.
		LoadProfileEntry pasted = ProfileEditTable.copyInto(copied, target);
		assertSame(shop, pasted.getITestcase());
		assertEquals(100, pasted.getDelayMs());
		assertEquals(3, pasted.getMaximumRepeats());
		// No testcase named "Other" exists in the target, so nothing can be pasted and the result
		// is null.
		assertNull(ProfileEditTable.copyInto(new LoadProfileEntry(new HTTPTestCase("Other")), target));
	}
}

/*
 * Checks that field-assignment settings are saved and read back. These are field name equivalency
 * rules grouped into families, the file that maps identity fields to dynamically named dependants,
 * the ignore set, and the Properties rules that define detectors. It also checks which names a
 * dynamically named field accepts, and when a detector rule yields a detector, no detector, or an
 * error.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.filing.PreferenceFile;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsmSettingsTest {
	@Test
	void equivalencyRulesAreSavedAndReadBack() {
		FieldNameEquivalencyContext context = new FieldNameEquivalencyContext();
		// The last argument marks whether the first name is a regular expression, so "tok_.*"
		// matches tok_42 but "sessionId" is compared as a literal.
		context.addRule("login", "sessionId", "sid", false);
		context.addRule("login", "tok_.*", "token", true);
		FieldNameEquivalencyContext read = new FieldNameEquivalencyContext();
		read.load(context.save());
		assertEquals(2, read.getFamily("login").size());
		assertTrue(read.areEquivalent("tok_42", "token", Collections.singleton("login")));
		assertTrue(read.areEquivalent("sessionId", "sid", Collections.singleton("login")));
		// Equivalence holds only within the families passed in, so an empty family set makes even
		// a saved pair unequal.
		assertFalse(read.areEquivalent("sessionId", "sid", Collections.<String>emptySet()));
		// Removing the first rule of the family ends the sessionId and sid equivalence, which
		// shows that the rules keep the order in which they were added.
		read.removeRule(read.getFamily("login").get(0));
		assertFalse(read.areEquivalent("sessionId", "sid", Collections.singleton("login")));
	}

	@Test
	void settingsFilesAreWrittenAndReadBack(@TempDir Path dir) throws Exception {
		PreferenceFile dynamic = new PreferenceFile(null, new File(dir.toFile(), "asm/DynamicFieldNames.txt"));
		Map<String, Set<String>> view = new TreeMap<String, Set<String>>();
		view.put("row", new TreeSet<String>(Arrays.asList("row_*_qty", "row_*_id")));
		// The view maps an identity field to the patterns of its dependants, and it must read back
		// equal, including the set of every pattern.
		DynamicallyNamedField.saveIdentityDependantView(view, dynamic);
		assertEquals(view, DynamicallyNamedField.createIdentityToDependantView(dynamic));

		PreferenceFile ignored = new PreferenceFile(null, new File(dir.toFile(), "ignored.txt"));
		// Separate context instances save and load, so the ignore set travels through the file and
		// not through shared state.
		new FieldAssignmentDetectorContext().saveIgnoreSet(ignored, new TreeSet<String>(Arrays.asList("a", "b")));
		Set<String> names = new TreeSet<String>();
		new FieldAssignmentDetectorContext().loadIgnoreSet(ignored, names);
		assertEquals(new TreeSet<String>(Arrays.asList("a", "b")), names);
	}

	@Test
	void dependantMustDesignateAField() {
		// A dependant name is accepted when it has a '*' in place of the varying part.
		new DynamicallyNamedField("row_*_qty", "row");
		// A name holding a space is refused even though it has a '*', and a name with no '*' is
		// refused as well.
		assertThrows(IllegalArgumentException.class, () -> new DynamicallyNamedField("row qty*", "row"));
		assertThrows(IllegalArgumentException.class, () -> new DynamicallyNamedField("qty", "row"));
	}

	@Test
	void ruleDefinesADetectorOnlyWhenItNamesFields() {
		Properties props = new Properties();
		// A rule without detector.fields defines no detector, so the list comes back empty instead
		// of throwing.
		assertTrue(FieldAssignmentDetectorContext.loadDetector(props, null).isEmpty());
		props.setProperty("detector.fields", "sid|token");
		// Families are split on commas and their surrounding space is trimmed, which gives
		// ["login", "sso"].
		props.setProperty("detector.families", "login, sso");
		FieldAssignmentDetector detector = FieldAssignmentDetectorContext.loadDetector(props, null).get(0);
		assertTrue(detector.acceptsField("sid"));
		assertFalse(detector.acceptsField("page"));
		assertEquals(Arrays.asList("login", "sso"), detector.getFieldEquivalencyFamilies());
		// A rule marked deleted yields no detector even though it still names fields.
		props.setProperty("deleted", "true");
		assertTrue(FieldAssignmentDetectorContext.loadDetector(props, null).isEmpty());
		props.remove("deleted");
		// An invalid field expression is reported as IllegalArgumentException, not as a pattern
		// syntax error.
		props.setProperty("detector.fields", "(");
		assertThrows(IllegalArgumentException.class, () -> FieldAssignmentDetectorContext.loadDetector(props, null));
	}
}

/*
 * Loads global validation rules from a preference file, falling back to the defaults when the file
 * is absent, and assigns validators from those rules to a testcase. The load test shows the line
 * format at work, and that a bad line throws while the list already loaded stays as it was. The
 * assignment test checks that a response which already fails a rule gets fewer validators, that
 * the skip is counted as a conflict, and that validators attach only when an assignment is
 * created.
 */
package com.dalvinia.net.http.validator.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.validator.HttpValidator;
import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

class ValidationRuleListTest {

	@Test
	void rulesAreReadFromTheFileElseTheDefaults(@TempDir Path dir) throws Exception {
		File file = dir.resolve("rules.txt").toFile();
		// The file does not exist yet, so the load gives the defaults: a single status-code rule.
		ValidationRuleList list = new ValidationRuleList(new PreferenceFile(null, file));
		list.loadFromFile();
		assertEquals(1, list.getList().size());
		assertTrue(list.getList().get(0) instanceof StatusCodeValidationRule);

		// As written here, the "#" line is skipped, a leading "-" disables the status rule, and
		// content rules are tab-separated fields that end in their pattern.
		Files.write(file.toPath(), Arrays.asList("# rules", "-status", "content\tregex\terror\tException:.*", "content\ttext\trequired\t("),
			StandardCharsets.UTF_8);
		list.loadFromFile();
		assertEquals(3, list.getList().size());
		assertFalse(list.getList().get(0).getEnabled());
		ContentValidationRule error = (ContentValidationRule)list.getList().get(1);
		assertTrue(error.getMatchIsError());
		assertTrue(error.isValid());
		// "(" taken as plain text is a valid rule, although it would not compile as a regular
		// expression.
		assertTrue(list.getList().get(2).isValid());

		Files.write(file.toPath(), Arrays.asList("content\tregex\terror"), StandardCharsets.UTF_8);
		// A content line without its pattern makes the load throw, and the three rules loaded
		// before are kept.
		assertThrows(IOException.class, list::loadFromFile);
		assertEquals(3, list.getList().size());
	}

	@Test
	void assignedValidatorsSkipResponsesThatAlreadyFailARule() throws Exception {
		HttpTransaction good = new HttpTransaction(null, HttpResponseFactory.createOkBody("fine".getBytes(StandardCharsets.ISO_8859_1)), false);
		// This body contains the text of the content rule added below.
		HttpTransaction bad = new HttpTransaction(null, HttpResponseFactory.createOkBody("Exception: boom".getBytes(StandardCharsets.ISO_8859_1)), false);
		WebPage page = new WebPage(good);
		page.add(new CompositeWrapper(bad));
		HTTPTestCase testcase = new HTTPTestCase("shop");
		testcase.add(page);
		ValidationRuleList list = new ValidationRuleList(new PreferenceFile(null, new File("none")));
		list.initializeDefaultValidationRules();
		list.getList().add(new ContentValidationRule("Exception:", false, true));
		List<ActorAssignment<HttpValidator>> assigned = new ArrayList<ActorAssignment<HttpValidator>>();
		RuleConflictCollector conflicts = new RuleConflictCollector();

		list.assignValidators(testcase, assigned, conflicts);

		// The good response gets two validators and the bad one gets only one; the validator it
		// misses is counted as the single conflict.
		assertEquals(3, assigned.size());
		assertEquals(1, conflicts.getConflictCount());
		for (ActorAssignment<HttpValidator> assignment : assigned) {
			assertTrue(assignment._actor.isTagged(ValidationRuleList.VALIDATOR_TAG));
			// Assignments attach nothing until create runs, which is why the transactions'
			// validator counts are only checked after this loop.
			assignment.create();
		}
		assertEquals(1, bad.getValidators().size());
		assertEquals(2, good.getValidators().size());
	}
}

/*
 * Holds the rules in a list, filled with the defaults or from the rules file. loadFromFile parses
 * every line into a new list and replaces the present rules only when all lines parse.
 * assignValidators runs each enabled, valid rule over each transaction and tries its validator on
 * the recorded response. A validator that passes is queued as a tagged assignment, and one that
 * fails is recorded as a conflict.
 */
package com.dalvinia.net.http.validator.global;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.validator.HttpValidator;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;

/**
 * The validation rules the validation wizard applies, read from the rules file: one rule a line,
 * "status", or "content", TAB, "text" or "regex", TAB, "required" or "error", TAB, the text. A
 * line starting with '-' is a rule switched off; '#' starts a comment.
 */
public class ValidationRuleList {

	/** The tag of the validators the rules create. */
	public static final String VALIDATOR_TAG = "#AutomaticValidator";

	public static final String FILE_NAME = "ValidationRules.txt";

	public ValidationRuleList() {
		// Uses the rules file of the preferences folder; the package constructor takes any other
		// PreferenceFile.
		this(new PreferenceFile(null, new File(SystemProperties.getPreferencesFile(FILE_NAME))));
	}

	ValidationRuleList(PreferenceFile prefs_file) {
		_prefs_file = prefs_file;
	}

	public List<ValidationRule> getList() {
		// The live list, so the caller's changes are the rules used.
		return _rules;
	}

	/** The default rules in place of the present ones. */
	public void initializeDefaultValidationRules() {
		_rules.clear();
		_rules.add(new StatusCodeValidationRule());
	}

	/**
	 * Reads the rules file in place of the present rules; the default rules when there is no
	 * file.
	 * @throws IOException when the file can't be read or holds a line that is not a rule
	 */
	public void loadFromFile() throws IOException {
		URL source = _prefs_file.getSource();
		if (source == null) {
			initializeDefaultValidationRules();
			return;
		}
		// Rules go to a new list first, so a bad line throws before the present rules are touched.
		List<ValidationRule> rules = new ArrayList<ValidationRule>();
		try (InputStream in = source.openStream()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			// Counts every line, blank and comment lines too, so the error names the line as it
			// stands in the file.
			int number = 0;
			while ((line = reader.readLine()) != null) {
				number++;
				// Only a '#' in the first column starts a comment; a line of spaces alone is
				// skipped.
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				boolean enabled = !line.startsWith("-");
				// The '-' is removed before parsing: "-status" gives a status rule that is
				// switched off.
				ValidationRule rule = parse(enabled ? line : line.substring(1));
				if (rule == null)
					throw new IOException(source + " line " + number + ": not a validation rule: " + line);
				rule.setEnabled(enabled);
				rules.add(rule);
			}
		}
		_rules.clear();
		_rules.addAll(rules);
	}

	static ValidationRule parse(String line) {
		// A limit of 4 keeps tabs inside the text: "content\tregex\terror\tA\tB" gives the text
		// "A\tB". "status" must stand alone, so "status\tx" is rejected, as is any other keyword.
		String[] parts = line.split("\t", 4);
		if (parts[0].equals(StatusCodeValidationRule.TYPE) && parts.length == 1)
			return new StatusCodeValidationRule();
		if (parts[0].equals(ContentValidationRule.TYPE) && parts.length == 4
			&& (parts[1].equals("regex") || parts[1].equals("text")) && (parts[2].equals("error") || parts[2].equals("required")))
			return new ContentValidationRule(parts[3], parts[1].equals("regex"), parts[2].equals("error"));
		return null;
	}

	/**
	 * Gives every transaction of the testcase the validators of the enabled, valid rules, unless
	 * the recorded response already fails the validator: that is a conflict.
	 * @param assigned receives the validators and their lists; they are not added yet
	 * @param conflicts receives the conflicts; may be null
	 */
	public void assignValidators(HTTPTestCase testcase, Collection<ActorAssignment<HttpValidator>> assigned, RuleConflictCollector conflicts) {
		for (HttpTransaction txn : testcase.getTransactions()) {
			for (ValidationRule rule : _rules) {
				if (!rule.getEnabled() || !rule.isValid())
					continue;
				HttpValidator validator = rule.createValidator(txn);
				if (validator == null)
					continue;
				// The validator is tried on the recorded transaction with an empty user state; one
				// that the recorded response fails is reported as a conflict and not assigned.
				String failure = validator.validate(txn.getRequest(), txn.getResponse(), new UserState());
				if (failure != null) {
					if (conflicts != null)
						conflicts.addConflict(rule, txn, failure);
					continue;
				}
				validator.setTag(VALIDATOR_TAG);
				// The assignment pairs the validator with the transaction's validator list; the
				// caller adds them later.
				assigned.add(new ActorAssignment<HttpValidator>(txn.getValidators(), validator));
			}
		}
	}

	public final PreferenceFile _prefs_file;
	private final List<ValidationRule> _rules = new ArrayList<ValidationRule>();
}

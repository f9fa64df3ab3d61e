/*
 * Keeps testcases paired with their repositories in insertion order, with duplicates allowed.
 * getTestcases returns a read-only view, which also shows items added later.
 */
package com.dalvinia.realbrowsers.model.testsuite;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Testcases replayed together, each with its repository, in the order added. */
public class TestcaseGroup {

	private final List<TestcaseGroupItem> _testcases = new ArrayList<TestcaseGroupItem>();

	public void addTestcase(Repository repository, ITestcase testcase) {
		_testcases.add(new TestcaseGroupItem(repository, testcase));
	}

	public List<TestcaseGroupItem> getTestcases() {
		return Collections.unmodifiableList(_testcases);
	}
}

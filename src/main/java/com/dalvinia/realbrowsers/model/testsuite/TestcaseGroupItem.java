/*
 * Immutable pair exposed through public final fields; neither value is checked for null.
 */
package com.dalvinia.realbrowsers.model.testsuite;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

/** One testcase of a group, with its repository. */
public class TestcaseGroupItem {

	public final Repository _repository;
	public final ITestcase _testcase;

	public TestcaseGroupItem(Repository repository, ITestcase testcase) {
		_repository = repository;
		_testcase = testcase;
	}
}

/*
 * Wraps one test case as a removable entry: remove deletes it from the repository, toString yields
 * its name, and getTestcase returns the wrapped test case.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.repository.WptRepository;

class TestcaseCleanupEntry implements CleanupEntry {

	TestcaseCleanupEntry(final WptRepository repo, final HTTPTestCase tc) {
		_testcase = tc;
		_repo = repo;
	}

	public HTTPTestCase getTestcase() {
		return _testcase;
	}

	@Override public void remove() {
		_repo.removeTestcase(_testcase);
	}

	@Override public String toString() {
		return _testcase.getName();
	}

	private final HTTPTestCase _testcase;
	private final WptRepository _repo;

}

/*
 * Wraps one load test result as a removable entry: remove deletes it from the repository, and
 * toString yields the result's name.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.WptRepository;

class TestResultCleanupEntry implements CleanupEntry {

	protected TestResultCleanupEntry(final WptRepository repo, final LoadtestResult result) {
		_repo = repo;
		_result = result;
	}

	@Override public void remove() {
		_repo.removeLoadtestResult(_result);
	}

	@Override public String toString() {
		return _result.getName();
	}

	private final LoadtestResult _result;
	private final WptRepository _repo;

}

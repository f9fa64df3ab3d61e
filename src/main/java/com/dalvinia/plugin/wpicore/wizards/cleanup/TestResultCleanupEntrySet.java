/*
 * Offers every load test result the repository lists, in that list's order, as cleanup entries
 * under the key "loadtests". A new entry is built on each call.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;

class TestResultCleanupEntrySet extends CleanupEntrySet {

	public TestResultCleanupEntrySet(final WptRepository repo) {
		super("loadtests"); //$NON-NLS-1$
		_repo = repo;
	}

	@Override
	public List<CleanupEntry> getEntries() {
		List<LoadtestResult> testresults = _repo.getTestResultList();

		List<CleanupEntry> result = new ArrayList<CleanupEntry>(testresults.size());
		for (LoadtestResult ltr : testresults) {
			result.add(new TestResultCleanupEntry(_repo, ltr));
		}

		return result;
	}

	@Override public Point getDefaultSelectedEntries(final List<CleanupEntry> entries) {
		// The point has x = 0 and y = the entry count, for example (0, 4) for four results, or (0,
		// 0) when the list is empty.
		return new Point(0, entries.size());
	}

	private final WptRepository _repo;

}

/*
 * Lists the test cases that may be removed, sorted by name: every test case in the repository
 * except the one being pruned and any referenced by a load profile entry. The default selection
 * covers the whole list.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.NameComparator;
import com.dalvinia.repository.WptRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.graphics.Point;

class TestcaseCleanupSet extends CleanupEntrySet {

	TestcaseCleanupSet(final WptRepository repo, final HTTPTestCase tc) {
		super("testcases"); //$NON-NLS-1$
		_repo = repo;
		_pruning = tc;
	}

	@Override
	public List<CleanupEntry> getEntries() {
		// The TreeSet orders and matches test cases by the name comparator, so two test cases that
		// compare equal collapse into one and removals match by that comparison.
		Set<HTTPTestCase> testcases = new TreeSet<HTTPTestCase>(new NameComparator());
		testcases.addAll(_repo.getTestcaseList());

		// A null test case excludes nothing.
		if (_pruning != null) testcases.remove(_pruning);

		// testcases still used by a load profile are not offered for removal
		for (LoadProfile profile : _repo.getProfileList()) {
			for (LoadProfileEntry entry : profile.getEntries()) {
				// Only HTTPTestCase references are removed; the instanceof test also skips null
				// references.
				if (entry.getITestcase() instanceof HTTPTestCase) {
					testcases.remove(entry.getITestcase());
				}
			}
		}

		List<CleanupEntry> result = new ArrayList<CleanupEntry>(testcases.size());
		for (HTTPTestCase tc : testcases) {
			result.add(new TestcaseCleanupEntry(_repo, tc));
		}

		return result;
	}

	@Override public Point getDefaultSelectedEntries(final List<CleanupEntry> entries) {
		// The point is (0, n) for n entries, the same span the load test result set returns.
		return new Point(0, entries.size());
	}


	private final WptRepository _repo;
	private final HTTPTestCase _pruning;

}

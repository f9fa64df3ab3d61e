/*
 * Groups several single-element selections from one testcase, and adds the repository, the root
 * testcase and an optional replay. Whether a replay is present decides isReplay, and also whether
 * getRootOrReplayTestcase returns the replay's testcase or the root testcase.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.repository.Repository;

import java.util.Collection;

/**
 * A selection tied to a particular testcase.
 * It contains multiple values from a single testcase, or from one of
 * its replays, and (possibly) multiple selection sources.
 */

public class SingleTestcaseMultipleElementsSelection extends TestcaseElementsSelection
		implements ISingleTestcaseMultipleElementsSelection {

	private final Repository _repo;
	private final HTTPTestCase _root_tc;
	private final HTTPTestCaseReplay _replay;
	
	public SingleTestcaseMultipleElementsSelection(Repository repo, HTTPTestCase roottc, HTTPTestCaseReplay replay, 
			Collection<? extends ISingleTestcaseElementSelection> selections) {
		// Element access and iteration come from the superclass, which flattens the
		// sub-selections.
		super(selections);
		_repo = repo;
		_root_tc = roottc;
		_replay = replay;
	}

	public Repository getRepository() {
		return _repo;
	}
	
	@Override
	public HTTPTestCase getRootTestcase() { return _root_tc; }
	
	@Override
	public HTTPTestCase getITestcase() {
		// Returns the root testcase even when a replay is present.
		return getRootTestcase();
	}

	@Override
	public HTTPTestCase getRootOrReplayTestcase() {
		// A non-null replay makes the replay's own testcase the answer.
		if(isReplay())
			return _replay.getTestcase();
		else
			return _root_tc;
	}

	@Override
	public boolean isReplay() {
		if(_replay != null)
			return true;
		else
			return false;
	}

	@Override
	public HTTPTestCaseReplay getReplay() {
		return _replay;
	}

}

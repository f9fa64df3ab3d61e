/*
 * Base for selections of one element inside an HTTP testcase, optionally within one of its
 * replays. It records the root testcase and the replay, and answers which testcase the element
 * belongs to. The three-argument constructors funnel into the four-argument one, and the copy
 * constructor copies every field. As a result, _testcase holds what getRootOrReplayTestcase
 * returned when the first instance in a copy chain was built.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Utils;

import java.util.Collection;
import java.util.Collections;

abstract class AbstractTestcaseElementSelection extends AbstractRepositoryElementSelection implements ISingleTestcaseElementSelection {

	private final HTTPTestCase _root_testcase;
	public final HTTPTestCaseReplay _replay;
	@Deprecated
	public final HTTPTestCase _testcase;
	
	public AbstractTestcaseElementSelection(Repository repo, HTTPTestCase testcase, HTTPTestCaseReplay replay, String source) {
		super(repo,source);
		_root_testcase = testcase;
		_replay = replay;
		// With a replay, the cached testcase is the replay's own testcase rather than the root;
		// for example, replay R of root T caches R.getTestcase().
		_testcase = (_replay!=null ? _replay.getTestcase() : _root_testcase);
	}
	
	public AbstractTestcaseElementSelection(Repository repo, HTTPTestCase testcase, String source) {
		this(repo,testcase,null,source);
	}
	
	public AbstractTestcaseElementSelection(Repository repo, HTTPTestCaseReplay replay, String source) {
		// Derives the root testcase from the replay's parent, so the replay must not be null here.
		this(repo,replay.getParent(),replay,source);
	}
		
	public AbstractTestcaseElementSelection(AbstractTestcaseElementSelection selection) {
		super(selection);
		_root_testcase = selection._root_testcase;
		_replay = selection._replay;
		_testcase = selection._testcase;
	}

	@Override
	public HTTPTestCase getRootTestcase() {
		return _root_testcase;
	}

	@Override
	public ITestcase getITestcase() {
		return getRootTestcase();
	}
	
	@Override
	public HTTPTestCase getRootOrReplayTestcase() {
		if (_replay!=null) {
			return _replay.getTestcase();
		} else {
			return _root_testcase;
		}
	}
	
	@Override
	public boolean isReplay() {
		if (_replay!=null) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public HTTPTestCaseReplay getReplay() {
		return _replay;
	}

	@Override
	public Collection<? extends ISingleTestcaseElementSelection> getSelectedElements() {
		// A single-element selection lists itself as its only selected element.
		return Collections.singleton(this);
	}
	
	public boolean equals(Object obj) {
		if (!super.equals(obj)) return false;
		
		// The cast cannot fail, because super.equals has already required an identical runtime
		// class.
		AbstractTestcaseElementSelection that = (AbstractTestcaseElementSelection)obj;
		
		return Utils.equal(_root_testcase,that._root_testcase) &&
				Utils.equal(_replay,that._replay);
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ Integer.rotateLeft(Utils.lookupHash(_replay), 1) ^ Integer.rotateLeft(Utils.lookupHash(_root_testcase), 3);
	}	
}

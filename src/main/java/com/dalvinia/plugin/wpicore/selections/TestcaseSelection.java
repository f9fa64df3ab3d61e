package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The standard selection for any testcase.  Use this when 
 * the Testcase isn't displayed in any detailed view or some other context
 * that warrants it being regarded as another selection type.  The selection
 * maps to the root or replay testcase simply named <i>testcase</i>.
 */

public class TestcaseSelection extends AbstractTestcaseElementSelection  {
	
	public TestcaseSelection(HTTPTestCase testcase, Repository repo, String sourceid) {
		super(repo, testcase, null, sourceid);
	}
	
	public TestcaseSelection(HTTPTestCaseReplay replay, Repository repo, String sourceid) {
		// The replay must not be null. Its parent becomes the root testcase.
		super(repo, replay.getParent(), replay, sourceid);
	}

	public TestcaseSelection(Repository repo, HTTPTestCase testcase, HTTPTestCaseReplay replay, String source) {
		super(repo, testcase, replay, source);
	}

	TestcaseSelection(final AbstractTestcaseElementSelection copy) {
		super(copy);
	}

	public String toString() {
		// Requires a non-null testcase. For a replay, the parent's name is shown too.
		return "testcase=" + getRootOrReplayTestcase().getName() + ", repository=" + getRepository().getFilePath() + ",\n"
				+ "      source= " + getSource()
				+ (! isReplay() ? ", not a replay" : ", parent Testcase= " + getReplay().getParent().getName()); 
	}

	@Override
	public String getTitle() {
		return getRootOrReplayTestcase().getName();
	}
	
	@Override
	public Collection<WebPageSelection> getInherentSelections() {
		// Builds a new list each call, with one WebPageSelection per page in the testcase's page
		// order.
		HTTPTestCase testcase = getRootOrReplayTestcase();
		List<WebPage> pages = testcase.getWebPages();
		List<WebPageSelection> pageselections = new ArrayList<WebPageSelection>(pages.size());
		for(WebPage wp : pages)
			pageselections.add(new WebPageSelection(this, wp));
		return pageselections;
	}

	@Override
	protected Object getElement() { return getRootOrReplayTestcase(); }
	
}

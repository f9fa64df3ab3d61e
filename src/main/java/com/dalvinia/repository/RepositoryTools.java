/*
 * Helpers that act on whole repositories through the Repository interface: copying every item list
 * from one repository into another, and creating a load profile for a group of testcases.
 */
package com.dalvinia.repository;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.util.NameUtils;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.TextFactory;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Operations across a whole repository.
 */
public class RepositoryTools
{
	/**
	 * Adds every item of the source repository to the target repository.
	 */
	public static void copyContents(WptRepository source, Repository target)
	{
		// Each source list is copied first, so adds to the target cannot disturb the iteration
		// even when target and source are the same repository; the item objects themselves are
		// handed over.
		for (HTTPTestCase testcase : new ArrayList<HTTPTestCase>(source.getTestcaseList()))
			target.addTestcase(testcase);
		for (SteppedTestcase testcase : new ArrayList<SteppedTestcase>(source.getBrowserTestcaseList()))
			target.addBrowserTestcase(testcase);
		for (DataSet dataset : new ArrayList<DataSet>(source.getDatasetList()))
			target.addDataset(dataset);
		for (LoadProfile profile : new ArrayList<LoadProfile>(source.getProfileList()))
			target.addProfile(profile);
		for (LoadtestResult result : new ArrayList<LoadtestResult>(source.getTestResultList()))
			target.addLoadtestResult(result);
	}

	/**
	 * Creates a load profile with a new name holding one entry for each testcase, and adds it to the
	 * repository.
	 */
	public static LoadProfile createNewLoadProfile(Repository repository, Collection<? extends ITestcase> testcases)
	{
		// getItemName is given the localized base name and the names of the existing profiles.
		String name = NameUtils.getItemName(TextFactory.getText("RepositoryTools.new_profile_name"), NameUtils.getNames(repository.getProfileList()));
		LoadProfile profile = new LoadProfile(name);
		// One entry is made per testcase, in iteration order; an empty collection still gives an
		// empty profile, which is added.
		for (ITestcase testcase : testcases)
			profile.add(new LoadProfileEntry(testcase));
		repository.addProfile(profile);
		return profile;
	}
}

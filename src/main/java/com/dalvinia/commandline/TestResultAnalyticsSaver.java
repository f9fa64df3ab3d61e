/*
 * Copies what a load test result needs for analysis into a new, empty WptRepository and writes
 * that repository to the destination file. The source repository is only read. Each run of execute
 * builds a fresh copy, so running it again writes the same content anew.
 */
package com.dalvinia.commandline;

import java.io.File;
import java.io.IOException;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Saves a load test result in a repository file of its own, for analysis away from the repository
 * it was run from: the result, its load profile, and the testcases and datasets of that
 * repository.
 */
public class TestResultAnalyticsSaver {
	private final Repository _repository;
	private final LoadtestResult _result;
	private final File _destination;

	public TestResultAnalyticsSaver(Repository repository, LoadtestResult result, File destination) {
		_repository = repository;
		_result = result;
		_destination = destination;
	}

	public void execute() throws IOException {
		WptRepository copy = new WptRepository();
		// Every testcase, browser testcase and dataset of the source is copied, not a selection,
		// so the saved file holds the whole set.
		for (HTTPTestCase testcase : _repository.getTestcaseList())
			copy.addTestcase(testcase);
		for (SteppedTestcase testcase : _repository.getBrowserTestcaseList())
			copy.addBrowserTestcase(testcase);
		for (DataSet dataset : _repository.getDatasetList())
			copy.addDataset(dataset);
		// A result without a parent profile is saved without one. When there is one, the profile
		// is added before the result that refers to it.
		if (_result.getParentProfile() != null)
			copy.addProfile(_result.getParentProfile());
		copy.addLoadtestResult(_result);
		copy.saveTo(_destination);
	}
}

/*
 * Contract for an open repository: its file binding, its write and close state, saving, and named
 * lists of five item kinds with add and remove methods whose changes go to registered listeners.
 * RepositoryManager drives the file and close state, and WptRepository is the implementation
 * shown.
 */
package com.dalvinia.repository;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A repository file holding testcases, browser testcases, datasets, load profiles and load test
 * results. Listeners hear of every item added or removed.
 */
public interface Repository
{
	/**
	 * RepositoryManager finds open repositories by comparing an absolute path string with this
	 * value.
	 */
	String getFilePath();

	String getShortName();

	File getSource();

	void setSource(File source);

	/**
	 * The manager saves a repository on close only when this is true; otherwise it drops the
	 * repository unsaved.
	 */
	boolean isWriteEnabled();

	void setReadOnly(boolean read_only);

	void setSaveOnShutdownClose(boolean save);

	boolean isClosed();

	void save() throws IOException;

	List<HTTPTestCase> getTestcaseList();

	List<SteppedTestcase> getBrowserTestcaseList();

	List<DataSet> getDatasetList();

	List<LoadProfile> getProfileList();

	List<LoadtestResult> getTestResultList();

	/**
	 * In WptRepository these lookups return the first item with an equal name, or null.
	 */
	HTTPTestCase getTestCase(String name);

	SteppedTestcase getBrowserTestcase(String name);

	DataSet getDataset(String name);

	LoadProfile getLoadtest(String name);

	LoadtestResult getTestResult(String name);

	/**
	 * Adds an HTTP testcase, or a browser testcase, to its list.
	 */
	void addTestcase(ITestcase testcase);

	/**
	 * Removes an HTTP testcase, or a browser testcase, from its list.
	 */
	void removeTestcase(ITestcase testcase);

	void addBrowserTestcase(SteppedTestcase testcase);

	void removeBrowserTestcase(SteppedTestcase testcase);

	void addDataset(DataSet dataset);

	void removeDataset(DataSet dataset);

	void addProfile(LoadProfile profile);

	void removeProfile(LoadProfile profile);

	void addLoadtestResult(LoadtestResult result);

	void removeLoadtestResult(LoadtestResult result);

	/**
	 * In WptRepository a listener is registered at most once and hears only real changes, not
	 * duplicate adds or removes of absent items.
	 */
	void addRepositoryListener(RepositoryListener listener);

	void removeRepositoryListener(RepositoryListener listener);
}

/*
 * Adds to ITestcase what a browser replay needs: the datasources the testcase reads, whether each
 * repeat starts a new browser, and the last replay.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

/** A testcase replayed in a real browser. */
public interface BrowserTestcase extends ITestcase {

	void getDatasources(Collection<? super DataSource<RealBrowser>> sources);

	boolean isUseNewBrowserForEachRepeat();

	void setUseNewBrowserForEachRepeat(boolean use_new_browser);

	/** @return the last replay, or null */
	BrowserTestcaseReplay getLastReplay();
}

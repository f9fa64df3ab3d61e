package com.dalvinia.plugin.wpicore.errors;

import static com.dalvinia.realbrowsers.model.TestPages.click;
import static com.dalvinia.realbrowsers.model.TestPages.goTo;
import static com.dalvinia.realbrowsers.model.TestPages.testcase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.realbrowsers.model.TestPages;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorDescriptor;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.webperfcenter.browser.BrowserConfigurationManager;

/**
 * The Errors view's provider, given the selection a browser testcase's editor publishes, lists the
 * step error of its last replay in the workbench's replayer, as the selection the screenshot and
 * HTML actions open.
 */
@Timeout(120)
class ErrorItemProviderBrowserTestcaseTest {

	@TempDir
	Path _workspace;
	private TestPages _pages;

	@BeforeEach
	void serve() throws Exception {
		_pages = new TestPages(_workspace);
	}

	@AfterEach
	void stop() {
		_pages.close();
	}

	@Test
	void theBrowserTestcasesSelectionListsItsReplaysStepErrorForTheScreenshotAndHtmlActions() throws Exception {
		SteppedTestcase testcase = testcase(goTo(_pages.url("/")), click(ElementLocatorDescriptor.ID, "gone"));
		Replayer replayer = Replayer.getInstance();
		replayer.setTestcase(null, testcase);
		replayer.setBrowserSpecification(new BrowserSpecification(BrowserConfigurationManager.getInstance().getChromeBrowser()));
		replayer.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);
		replayer.play();
		long deadline = System.currentTimeMillis() + 60000;
		while (!replayer.isStopped() && System.currentTimeMillis() < deadline)
			Thread.sleep(100);
		assertTrue(replayer.isStopped());

		Object[] items = new ErrorItemProvider().getElements(BrowserTestcaseSelection.createSteppedTestcaseSelection(Collections.emptyList(), null, testcase, null));
		assertEquals(1, items.length);
		PlaybackErrorSelection selection = (PlaybackErrorSelection) ((ErrorItem) items[0]).getSelection();
		BrowserStepError error = (BrowserStepError) selection._error;
		assertNotNull(error.getScreenshot());
		assertTrue(error.getHTML().contains("To the form"));
	}
}

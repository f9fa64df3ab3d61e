/*
 * Plays a three-step browser testcase through the shared Replayer, set up as an interactive Play
 * with limited think time, against local test pages where the click target "gone" does not exist.
 * A listener records start and stop, and the test polls until the replayer has stopped. It then
 * checks the single step error, how it is stored on the testcase, and the one item the
 * ErrorItemProvider lists for the testcase selection. @Timeout caps the whole test at 120 seconds.
 */
package com.dalvinia.plugin.wpicore.errors;

import static com.dalvinia.realbrowsers.model.TestPages.click;
import static com.dalvinia.realbrowsers.model.TestPages.goTo;
import static com.dalvinia.realbrowsers.model.TestPages.testcase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.analyzer.replay.BaseReplayListener;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.plugin.wpicore.playback.actions.InteractivePlayMode;
import com.dalvinia.plugin.wpicore.playback.actions.PlayModes;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.TestPages;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorDescriptor;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.util.Error;

/**
 * Replays a browser testcase as its editor's Play does, against a page where the element of a
 * step is gone; the Errors view lists the step error.
 */
@Timeout(120)
class ErrorItemProviderBrowserTestcaseTest {

	@TempDir
	Path _workspace;
	/**
	 * Created before and closed after each test, so the pages' resources never outlive a test.
	 */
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
	void aMissingElementMakesAStepErrorWithTheScreenshotAndHtmlInTheReplaysResultAndTheErrorsView() throws Exception {
		// Opens "/", clicks the element with id "gone", then goes to "/form"; the failing click
		// sits between two steps that can succeed.
		SteppedTestcase testcase = testcase(goTo(_pages.url("/")), click(ElementLocatorDescriptor.ID, "gone"), goTo(_pages.url("/form")));
		// The Replayer is a shared instance, so the listener added below is removed in finally to
		// keep later tests from hearing events.
		Replayer replayer = Replayer.getInstance();
		// A copy-on-write list, because replay events may be added on another thread while the
		// test thread waits.
		List<String> heard = new CopyOnWriteArrayList<String>();
		BaseReplayListener listener = new BaseReplayListener() {
			@Override
			public void replayStarted() {
				// Records the virtual user's class, so the test can check that a stepped browser
				// user ran the replay.
				heard.add("started by " + replayer.getVirtualUser().getClass().getSimpleName());
			}

			@Override
			public void replayStopped() {
				heard.add("stopped");
			}
		};
		replayer.addReplayerListener(listener);
		try {
			// the workbench's replayer set up as the editor's Play (PlayBrowserAction, which needs the workbench) sets it
			replayer.setTestcase(null, testcase);
			replayer.setBrowserSpecification(new BrowserSpecification(BrowserConfigurationManager.getInstance().getChromeBrowser()));
			replayer.setFastMode(false);
			replayer.setReplayMode(ReplayMode.INTERACTIVE);
			InteractivePlayMode mode = PlayModes.playWithLimitedThinkTime();
			// Play mode and think-time generator both come from the same InteractivePlayMode.
			replayer.setPlayMode(mode.getReplayMode());
			replayer.setThinkTimeGenerator(mode.getThinkTimeGenerator());
			replayer.play();
			// Polls every 100 ms for at most 60 seconds; if the replay has not stopped by then,
			// the isStopped assertion below fails.
			long deadline = System.currentTimeMillis() + 60000;
			while (!replayer.isStopped() && System.currentTimeMillis() < deadline)
				Thread.sleep(100);
		} finally {
			replayer.removeReplayerListener(listener);
		}

		assertTrue(replayer.isStopped());
		// Exactly one start and one stop, in that order, and the start came from
		// SteppedBrowserVirtualUser.
		assertEquals(Arrays.asList("started by " + SteppedBrowserVirtualUser.class.getSimpleName(), "stopped"), heard);
		List<Error> errors = replayer.getResult().getErrors();
		assertEquals(1, errors.size());
		BrowserStepError error = (BrowserStepError) errors.get(0);
		assertTrue(error.getDescription().contains("gone"), error.getDescription());
		// Bytes 1 to 3 of a PNG file are the ASCII letters "PNG" of its signature, so the
		// screenshot is a PNG image.
		assertEquals("PNG", new String(Arrays.copyOfRange(error.getScreenshot(), 1, 4), "US-ASCII"));
		// The HTML captured with the error must contain the text "To the form".
		assertTrue(error.getHTML().contains("To the form"));
		assertFalse(testcase.lastReplayIsSuccessful());
		// The error is recorded both in the replayer's result and in the testcase's last replay,
		// which is also marked as failed.
		assertEquals(testcase.getLastReplay().getErrors(), errors);

		// the Errors view, given the selection the editor publishes, lists it for the screenshot and HTML actions
		Object[] items = new ErrorItemProvider().getElements(BrowserTestcaseSelection.createSteppedTestcaseSelection(Collections.emptyList(), null, testcase, null));
		assertEquals(1, items.length);
		// The provider's only item wraps a PlaybackErrorSelection that holds the very same error
		// object.
		assertSame(error, ((PlaybackErrorSelection) ((ErrorItem) items[0]).getSelection())._error);
	}
}

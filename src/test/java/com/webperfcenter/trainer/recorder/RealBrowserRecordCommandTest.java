/*
 * Records browser sessions from start to finish. Each test runs RealBrowserRecordCommand with a
 * Chrome configuration and a page served by TestPages, then drives the opened WebDriver by hand.
 * It polls the named SteppedTestcase in the repository until the recorder has added the expected
 * steps. The recorder is a shared singleton, so recording is stopped before the assertions and
 * again after each test, and the pages are closed only after that. The checks cover the kind of
 * each top-level step, the typed value, that the recording reached the repository file, and that a
 * SteppedBrowserVirtualUser replays the result without errors.
 */
package com.webperfcenter.trainer.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.support.ui.Select;

import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.TestPages;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.conditions.comparison.BinaryComparisons;
import com.dalvinia.realbrowsers.model.conditions.comparison.ComparisonCondition;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorDescriptor;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.browser.ElementLocatorDataSource;
import com.dalvinia.trainer.playback.datasource2.browser.GetDomElementText;
import com.webperfcenter.browser.BrowserConfigurationManager;

/**
 * The 120 s limit per test has to cover up to 30 s for each waitUntil poll and up to 60 s for the
 * replay join.
 */
@Timeout(120)
class RealBrowserRecordCommandTest {

	@TempDir
	Path _workspace;
	private TestPages _pages;

	@BeforeEach
	void serve() throws Exception {
		// A fresh TestPages serves from this test's temporary workspace, and its url(...) gives
		// the start addresses passed to the record command.
		_pages = new TestPages(_workspace);
	}

	@AfterEach
	void stop() {
		// This also runs when a test failed before its own stopRecording, so the singleton
		// recorder is not left recording into the next test; passing tests reach this second stop
		// with recording already off.
		RealBrowserRecorder.getInstance().stopRecording();
		_pages.close();
	}

	/**
	 * Polls every 100 ms until the condition holds, failing the test once 30 s have passed. The
	 * message is a Supplier, so a costly message such as the list of step kinds is only built when
	 * the assertion fails.
	 */
	private static void waitUntil(BooleanSupplier condition, Supplier<String> what) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, what);
			Thread.sleep(100);
		}
	}

	/**
	 * Maps each top-level child step, in order, to its StepDescriptor, so tests can compare a
	 * recording against a plain list of kinds.
	 */
	private static List<StepDescriptor> kinds(SteppedTestcase testcase) {
		List<StepDescriptor> kinds = new ArrayList<StepDescriptor>();
		for (Step step : testcase.toStep().getChildSteps())
			kinds.add(StepDescriptor.getDescriptor(step));
		return kinds;
	}

	@Test
	void recordsAClickAndAFormTypedAndSentIntoASavedTestcaseThatReplays() throws Exception {
		String file = _workspace.resolve("Shop.wpt").toString();
		Repository repository = RepositoryManager.getInstance().openRepository(file);

		new RealBrowserRecordCommand("Visit", repository, BrowserConfigurationManager.getInstance().getChromeBrowser(), _pages.url("/")).execute();
		WebDriver browser = RealBrowserRecorder.getInstance().getDriver();
		SteppedTestcase testcase = repository.getBrowserTestcase("Visit");
		// Recording runs asynchronously, so the test waits for the GOTO of the first page before
		// clicking; this keeps the click from racing the page step.
		waitUntil(() -> testcase.toStep().getChildSteps().size() == 1, () -> "the first page is a step");
		browser.findElement(By.id("next")).click();
		waitUntil(() -> browser.getCurrentUrl().endsWith("/form"), () -> "the link leads to the form");
		browser.findElement(By.name("who")).sendKeys("Alice");
		browser.findElement(By.cssSelector("button")).click();
		// Four steps are expected: the GOTO, the CLICK on the link, the TYPE of "Alice" and the
		// CLICK on the button.
		waitUntil(() -> testcase.toStep().getChildSteps().size() == 4, () -> "the click, the text and the sending are steps");
		RealBrowserRecorder.getInstance().stopRecording();

		assertFalse(RealBrowserRecorder.getInstance().getRecording());
		assertEquals(Arrays.asList(StepDescriptor.GOTO, StepDescriptor.CLICK, StepDescriptor.TYPE, StepDescriptor.CLICK), kinds(testcase));
		// Index 2 is the TYPE step, and the string form of its datasource is the typed text.
		assertEquals("Alice", String.valueOf(((EnterTextAction) testcase.toStep().getChildSteps().get(2).getAction()).getDatasource()));
		// Closing without saving and then reopening the file shows that the recorded steps were
		// already written to disk while recording.
		RepositoryManager.getInstance().closeWithoutSave(repository);
		SteppedTestcase saved = RepositoryManager.getInstance().openRepository(file).getBrowserTestcase("Visit");
		assertEquals(kinds(testcase), kinds(saved));

		SteppedBrowserVirtualUser user = new SteppedBrowserVirtualUser(saved);
		user.start();
		// join returns false if the user is still running after 60 s; the error list is put in the
		// failure message.
		assertTrue(user.join(60000));
		assertEquals(0, user.getErrors().size(), String.valueOf(user.getErrors()));
		assertTrue(saved.lastReplayIsSuccessful());
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void recordsAnOptionChosenAndAFormSentWithTheEnterKey() throws Exception {
		Repository repository = RepositoryManager.getInstance().openRepository(_workspace.resolve("Shop.wpt").toString());

		new RealBrowserRecordCommand("Choose", repository, BrowserConfigurationManager.getInstance().getChromeBrowser(), _pages.url("/choose")).execute();
		WebDriver browser = RealBrowserRecorder.getInstance().getDriver();
		SteppedTestcase testcase = repository.getBrowserTestcase("Choose");
		// Choosing by visible text should become a SELECT_OPTION step. Pressing Enter in the note
		// field sends the form, and that is recorded as INJECT_SCRIPT rather than as a CLICK.
		new Select(browser.findElement(By.name("who"))).selectByVisibleText("Carol");
		browser.findElement(By.name("note")).sendKeys("hi" + Keys.ENTER);
		waitUntil(() -> browser.getCurrentUrl().contains("/hello"), () -> "the form is sent");
		waitUntil(() -> testcase.toStep().getChildSteps().size() == 4, () -> "the choice, the text and the sending are steps: " + kinds(testcase));
		RealBrowserRecorder.getInstance().stopRecording();

		assertEquals(Arrays.asList(StepDescriptor.GOTO, StepDescriptor.SELECT_OPTION, StepDescriptor.TYPE, StepDescriptor.INJECT_SCRIPT), kinds(testcase));
		VerifyAction verify = new VerifyAction();
		// Builds a check that the text of the element with id "greeting" equals "Hello Carol", so
		// the replay also proves that the chosen option reached the answering page.
		verify.setCondition(new ComparisonCondition(BinaryComparisons.EQUAL, new ElementLocatorDataSource(DataSourceInitializer.createUserInitiatedContext(),
			ElementLocatorDescriptor.ID.create((DataSource) text("greeting")), GetDomElementText.TEXT), (DataSource) text("Hello Carol")));
		// The step is appended through a modification builder and commit rather than by changing
		// the step list directly.
		testcase.commit(testcase.newModificationBuilder().modifyStructure(steps -> {
			steps.add(new SingleActionStep(verify));
			return steps;
		}));
		SteppedBrowserVirtualUser user = new SteppedBrowserVirtualUser(testcase);
		user.start();
		assertTrue(user.join(60000));
		assertEquals(0, user.getErrors().size(), String.valueOf(user.getErrors()));
	}

	@SuppressWarnings("rawtypes")
	private static FixedValueSource text(String text) {
		return new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), text);
	}
}

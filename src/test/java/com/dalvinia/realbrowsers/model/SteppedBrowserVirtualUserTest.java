/*
 * Replays stepped testcases in a real browser against the local pages that TestPages serves,
 * checking that a whole run ends without errors and that a breakpoint pauses the replay. A virtual
 * user runs on its own thread once started; the tests wait for it with join, then read its errors
 * and the testcase's last result. serve gives each test a new workspace and server, and stop shuts
 * them down. The class-wide timeout of 120 s caps each test.
 */
package com.dalvinia.realbrowsers.model;

import static com.dalvinia.realbrowsers.model.TestPages.click;
import static com.dalvinia.realbrowsers.model.TestPages.goTo;
import static com.dalvinia.realbrowsers.model.TestPages.step;
import static com.dalvinia.realbrowsers.model.TestPages.testcase;
import static com.dalvinia.realbrowsers.model.TestPages.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.conditions.comparison.BinaryComparisons;
import com.dalvinia.realbrowsers.model.conditions.comparison.ComparisonCondition;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.browser.BrowserSources;
import com.dalvinia.trainer.playback.datasource2.browser.ElementLocatorDataSource;
import com.dalvinia.trainer.playback.datasource2.browser.GetDomElementText;
import com.webperfcenter.util.Error;

@Timeout(120)
class SteppedBrowserVirtualUserTest {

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

	/**
	 * Starts the user and waits up to 90 s; join's boolean tells whether the replay ended in time,
	 * and the collected errors go back to the caller.
	 */
	static List<Error> replay(SteppedTestcase testcase) throws InterruptedException {
		SteppedBrowserVirtualUser user = new SteppedBrowserVirtualUser(testcase);
		user.start();
		assertTrue(user.join(90000), "the replay ended");
		return user.getErrors();
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void playsTheStepsInChromiumReadingThePage() throws Exception {
		// Types Alice into the field named who; the form sends it to /hello, which greets with
		// Hello Alice.
		EnterTextAction type = new EnterTextAction();
		type.setLocator(ElementLocatorDescriptor.NAME.create((FixedValueSource) text("who")));
		type.setDatasource((FixedValueSource) text("Alice"));
		VerifyAction verify = new VerifyAction();
		// Reads the text of the element with id greeting, for comparison at verify time.
		ElementLocatorDataSource greeting = new ElementLocatorDataSource(DataSourceInitializer.createUserInitiatedContext(),
			ElementLocatorDescriptor.ID.create((FixedValueSource) text("greeting")), GetDomElementText.TEXT);
		// The raw casts fit the sources to the condition's generic parameters; the check passes
		// only if the greeting text equals Hello Alice.
		verify.setCondition(new ComparisonCondition(BinaryComparisons.EQUAL, (ElementLocatorDataSource) greeting, (FixedValueSource) text("Hello Alice")));
		VerifyAction title = new VerifyAction();
		// Compares the page title, which /hello sets to Hello.
		title.setCondition(new ComparisonCondition(BinaryComparisons.EQUAL, BrowserSources.TITLE, (FixedValueSource) text("Hello")));
		// Opens the start page, follows the link with id next to /form, types the name, submits
		// with the button, then verifies greeting and title.
		SteppedTestcase testcase = testcase(goTo(_pages.url("/")), click(ElementLocatorDescriptor.ID, "next"), step(type),
			click(ElementLocatorDescriptor.CSS_SELECTOR, "button[type=submit]"), step(verify), step(title));

		List<Error> errors = replay(testcase);

		// Comparing with an empty list shows any errors in the failure message.
		assertEquals(new ArrayList<Error>(), errors);
		assertTrue(testcase.lastReplayIsSuccessful());
	}

	@Test
	void pausesBeforeABreakpointAndGoesOnFromTheStepSet() throws Exception {
		// No element on the start page has id gone, so this click would fail if it ran; the
		// breakpoint makes the user pause before it.
		Step missing = click(ElementLocatorDescriptor.ID, "gone");
		missing.setBreakpoint(true);
		Step form = goTo(_pages.url("/form"));
		SteppedTestcase testcase = testcase(goTo(_pages.url("/")), missing, form);
		SteppedBrowserVirtualUser user = new SteppedBrowserVirtualUser(testcase);
		user.start();
		// Polls every 50 ms for up to 60 s, because the pause happens on the user's own thread.
		long deadline = System.currentTimeMillis() + 60000;
		while (!user.isPaused() && System.currentTimeMillis() < deadline)
			Thread.sleep(50);

		assertTrue(user.isPaused(), "paused at the breakpoint");
		// The paused position is the breakpoint step, compared by step ID.
		assertEquals(missing.toStepID(), user.getCurrentStep().toStepID());
		// Moving the current step to the form step skips the missing element, so resuming raises
		// no error from it.
		user.setCurrentStep(testcase.getStep(form.toStepID()));
		user.resume();

		assertTrue(user.join(60000));
		assertEquals(new ArrayList<Error>(), user.getErrors());
		assertTrue(testcase.lastReplayIsSuccessful());
	}
}

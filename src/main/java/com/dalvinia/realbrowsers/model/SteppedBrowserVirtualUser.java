/*
 * Replays a stepped testcase in a real browser as a virtual user, one step at a time. runPass
 * launches the browser when none is open, then loops: it rebuilds the list of steps that have
 * actions, finds the current step by its ID, honours breakpoints and checkpoints, plays the action
 * through perform and performOn, and moves _current_step on. Other threads can move the current
 * step through setCurrentStep; _step_lock guards each move, so a step chosen during a pause takes
 * over from the one the loop was about to play. Element and condition steps retry through waitFor
 * until STEP_TIMEOUT_MS runs out.
 */
package com.dalvinia.realbrowsers.model;

import com.dalvinia.javascript.Script;
import com.dalvinia.realbrowsers.model.actions.Action;
import com.dalvinia.realbrowsers.model.actions.BackAction;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.DoubleClickElementAction;
import com.dalvinia.realbrowsers.model.actions.ElementAction;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.ExecuteScriptAction;
import com.dalvinia.realbrowsers.model.actions.ExtractAction;
import com.dalvinia.realbrowsers.model.actions.ForwardAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.ScriptedAction;
import com.dalvinia.realbrowsers.model.actions.SelectFrameAction;
import com.dalvinia.realbrowsers.model.actions.SelectOptionAction;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.browsers.WebDriverLauncher;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.conditions.ElementCondition;
import com.dalvinia.realbrowsers.model.conditions.comparison.ComparisonCondition;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepCompletionMode;
import com.dalvinia.realbrowsers.model.steps.StepCompletionModel;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.browser.BrowserDataSourceAssembler;
import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.Select;

/**
 * The virtual user that replays a stepped testcase in a real browser, and the step it is at. Each
 * pass plays the steps that act, in order, in Chrome under WebDriver: an element step waits for its
 * element, a verify step for its condition. A step that fails becomes a {@link BrowserStepError}
 * with the page's screenshot and HTML, and ends the pass. A step with a breakpoint pauses the user
 * before it; {@link #setCurrentStep(Step)} moves where it goes on from.
 */
public class SteppedBrowserVirtualUser extends VirtualUser {

	/** How long a step waits for its element or condition. */
	static final long STEP_TIMEOUT_MS = 10000;

	/**
	 * Volatile so the replay thread sees a step set from another thread; null at the start of a
	 * pass means starting from the first played step.
	 */
	private volatile Step _current_step;
	/**
	 * Guards the test-then-set moves of _current_step, so a setCurrentStep isn't lost between the
	 * loop's check and its advance.
	 */
	private final Object _step_lock = new Object();
	private volatile BrowserSpecification _browser_specification;
	/**
	 * Kept across passes and cleared by closeConnections; null means the next pass launches a
	 * browser.
	 */
	private volatile WebDriver _driver;
	/**
	 * Created on first use and reused by every later pass.
	 */
	private File _upload_file;

	public SteppedBrowserVirtualUser(SteppedTestcase testcase) {
		super(testcase);
	}

	public SteppedTestcase getSteppedTestcase() {
		return (SteppedTestcase) getTestCase();
	}

	/** The browser to replay in; without one, the WebDriver default browser. */
	public void setBrowserSpecification(BrowserSpecification specification) {
		_browser_specification = specification;
	}

	/** @return the step the replay is at, or null */
	public Step getCurrentStep() {
		return _current_step;
	}

	/** Makes the step, which must be in the testcase, the one the replay goes on from. */
	public void setCurrentStep(Step step) {
		// A null step is allowed: during a pass it ends the pass as complete, and otherwise the
		// next pass starts from the first played step.
		if (step != null && !getSteppedTestcase().toStep().contains(step))
			throw new IllegalArgumentException("step not in " + getSteppedTestcase().getName());
		synchronized (_step_lock) {
			_current_step = step;
		}
	}

	@Override
	public String getCurrentStepDescription() {
		Step step = _current_step;
		return step == null ? super.getCurrentStepDescription() : step.getDescription();
	}

	/** @return the steps that act, in the order they are played */
	static List<Step> getPlayedSteps(SteppedTestcase testcase) {
		List<Step> steps = new ArrayList<Step>();
		// Keeps only steps with an action, in the order getAllDescendants returns them; steps
		// without an action are never played.
		for (Step step : Steps.getAllDescendants(testcase.toStep()))
			if (step.getAction() != null)
				steps.add(step);
		return steps;
	}

	private static int indexOf(List<Step> steps, Step step) {
		for (int i = 0; step != null && i < steps.size(); i++)
			if (steps.get(i).toStepID().equals(step.toStepID()))
				return i;
		return -1;
	}

	@Override
	protected boolean runPass(int pass) throws InterruptedException {
		SteppedTestcase testcase = getSteppedTestcase();
		List<BrowserStepError> errors = new ArrayList<BrowserStepError>();
		// With isUseNewBrowserForEachRepeat, every pass after the first closes the old browser, so
		// the launch below starts a new one.
		if (_driver != null && pass > 0 && testcase.isUseNewBrowserForEachRepeat())
			closeConnections();
		try {
			if (_driver == null)
				_driver = WebDriverLauncher.launch(findBrowser());
		}
		catch (IOException e) {
			// A browser that fails to launch is recorded as an error without screenshot or HTML,
			// and the pass reports failure.
			recordError(new BrowserStepError(e.getMessage(), null, null, null));
			return false;
		}
		BrowserDataSourceAssembler assembler = new BrowserDataSourceAssembler(getUserState(), _driver, getUploadFile());
		synchronized (_step_lock) {
			// A current step that is null or no longer played (removed, or its action cleared)
			// restarts the pass at the first played step; an empty testcase leaves it null, and
			// the loop ends at once as complete.
			if (indexOf(getPlayedSteps(testcase), _current_step) < 0) {
				List<Step> steps = getPlayedSteps(testcase);
				_current_step = steps.isEmpty() ? null : steps.get(0);
			}
		}
		boolean complete = false;
		// ID of the breakpoint just paused at, so that resuming plays that step instead of pausing
		// on it again.
		Object paused_at = null;
		while (true) {
			// The steps are read again before each one: they can be edited while the replay pauses.
			List<Step> steps = getPlayedSteps(testcase);
			Step current = _current_step;
			int index = indexOf(steps, current);
			if (index < 0) {
				complete = true;
				break;
			}
			current = steps.get(index);
			if (current.isBreakpoint() && !current.toStepID().equals(paused_at)) {
				paused_at = current.toStepID();
				pause();
			}
			// A false checkpoint ends the pass as incomplete, with the current step unchanged.
			if (!checkpoint())
				break;
			// If another thread moved the current step during the pause, the loop starts over with
			// that step instead of playing this one; a move to a step with the same ID doesn't
			// count.
			if (_current_step != current && indexOf(steps, _current_step) != index)
				continue;
			// Cleared so that reaching the same breakpoint again, for example after a jump back,
			// pauses again.
			paused_at = null;
			Step next = index + 1 < steps.size() ? steps.get(index + 1) : null;
			// The assembler is given the next element step's locator before this step runs; it is
			// null when the next step isn't an element action or this is the last step.
			assembler.setNextStepLocator(next != null && next.getAction() instanceof ElementAction ? ((ElementAction) next.getAction()).getLocator() : null);
			firePageStarted(current.toStepID());
			try {
				perform(current.getAction(), assembler);
			}
			catch (RuntimeException e) {
				// The page is ended as failed before anything else, so every page started gets a
				// matching end.
				firePageEnded(current.toStepID(), false);
				// When a stop was requested, the failure isn't recorded and the pass ends
				// incomplete.
				if (isStopRequested())
					break;
				BrowserStepError error = createError(current, e);
				errors.add(error);
				recordError(error);
				// The first failing step ends the pass, so errors holds at most one entry;
				// _current_step stays on the failed step, so the next pass starts there.
				break;
			}
			firePageEnded(current.toStepID(), true);
			synchronized (_step_lock) {
				// The step advances only if nobody moved it during the action, so a jump made
				// meanwhile wins; after the last step next is null, and the loop ends as complete.
				if (_current_step == current || indexOf(steps, _current_step) == index)
					_current_step = next;
			}
			stepDone(true);
		}
		// The replay is recorded for incomplete and failed passes as well.
		testcase.setLastReplay(new BrowserTestcaseReplay(complete, errors));
		// A complete pass leaves no current step, so the next pass starts from the first played
		// step.
		if (complete)
			_current_step = null;
		return complete;
	}

	private Browser findBrowser() {
		BrowserSpecification specification = _browser_specification;
		Browser browser = specification == null ? null : specification.findSpecifiedBrowser();
		// A specification that finds no browser falls back to the WebDriver default browser, as
		// does having no specification.
		return browser != null ? browser : BrowserConfigurationManager.getInstance().getWebDriverDefaultBrowser();
	}

	/** The file the page's file inputs are given: a small text file made for the user. */
	private File getUploadFile() {
		if (_upload_file == null)
			try {
				_upload_file = Files.createTempFile("upload", ".txt").toFile();
				// deleteOnExit removes the file when the JVM exits normally.
				_upload_file.deleteOnExit();
				Files.write(_upload_file.toPath(), ("Uploaded by the replay of " + getSteppedTestcase().getName()).getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException e) {
				Debug.log.out("SteppedBrowserVirtualUser - unable to make the upload file", e);
				_upload_file = new File(System.getProperty("java.io.tmpdir"));
			}
		return _upload_file;
	}

	private BrowserStepError createError(Step step, RuntimeException failure) {
		byte[] screenshot = null;
		String html = null;
		try {
			// Either capture can fail, for example when the browser has gone; the error is still
			// built from whatever was obtained, possibly neither.
			screenshot = ((TakesScreenshot) _driver).getScreenshotAs(OutputType.BYTES);
			html = _driver.getPageSource();
		}
		catch (RuntimeException e) {
			Debug.log.out("SteppedBrowserVirtualUser - no screenshot or HTML of the failed step", e);
		}
		// Only the first line of the failure message is kept; String.valueOf turns a null message
		// into "null".
		String message = String.valueOf(failure.getMessage()).split("\n")[0];
		return new BrowserStepError(step.getDescription() + ": " + message, html, screenshot, null);
	}

	/** Does what the action says in the browser. */
	private void perform(final Action action, final BrowserDataSourceAssembler assembler) throws InterruptedException {
		WebDriver driver = assembler.getDriver();
		// The first matching instanceof wins, so an action whose type extends one tested earlier
		// is played by that earlier branch.
		if (action instanceof GotoUrlAction)
			driver.get(assembler.getText(((GotoUrlAction) action).getDatasource()));
		else if (action instanceof BackAction)
			driver.navigate().back();
		else if (action instanceof ForwardAction)
			driver.navigate().forward();
		else if (action instanceof ThinkAction)
			think(((ThinkAction) action).getDuration().toMilliSeconds());
		else if (action instanceof VerifyAction) {
			final Condition condition = ((VerifyAction) action).getCondition();
			// A null result means "not yet", so waitFor polls until the condition holds or throws
			// a TimeoutException carrying this reason.
			waitFor(() -> holds(condition, assembler) ? Boolean.TRUE : null, "the condition doesn't hold");
		}
		else if (action instanceof ExtractAction) {
			ExtractAction extract = (ExtractAction) action;
			// The extracted text is stored as UTF-8 bytes under the variable name in the user's
			// state.
			getUserState().setVariable(extract.getVariableName(), assembler.getText(extract.getDatasource()).getBytes(StandardCharsets.UTF_8));
		}
		else if (action instanceof ExecuteScriptAction)
			((JavascriptExecutor) driver).executeScript(assembler.getText(((ExecuteScriptAction) action).getDatasource()));
		else if (action instanceof ScriptedAction)
			runScript(assembler.getText(((ScriptedAction) action).getDatasource()));
		else if (action instanceof ElementAction)
			waitFor(() -> {
				// The element is looked up again on each attempt, so an element that is stale or
				// not yet present is retried instead of failing the step.
				WebElement element = assembler.findElement(((ElementAction) action).getLocator());
				boolean file_input = "file".equalsIgnoreCase(element.getDomAttribute("type"));
				// A file input is used even when it isn't displayed; any other hidden element
				// returns null, so waitFor tries again.
				if (!element.isDisplayed() && !file_input)
					return null;
				// Exceptions of the retried kinds from performOn, such as
				// ElementNotInteractableException for a covered element, also lead to another
				// attempt; any other exception fails the step.
				performOn(element, file_input, action, assembler);
				return Boolean.TRUE;
			}, "the element isn't shown");
		else
			throw new IllegalStateException("no way to play " + action);
	}

	private static void performOn(WebElement element, boolean file_input, Action action, BrowserDataSourceAssembler assembler) {
		WebDriver driver = assembler.getDriver();
		// Clicks, double-clicks, typing and option choices are handled here; a SelectFrameAction
		// switches the driver into the element's frame for every later step, and any other element
		// action moves the pointer over the element.
		if (action instanceof ClickElementAction)
			element.click();
		else if (action instanceof DoubleClickElementAction)
			new Actions(driver).doubleClick(element).perform();
		else if (action instanceof EnterTextAction) {
			EnterTextAction type = (EnterTextAction) action;
			String text = assembler.getText(type.getDatasource());
			// Clearing is skipped for file inputs, where sendKeys gives the input the text as its
			// value.
			if (type.getClearFieldContentsBeforeTyping().booleanValue() && !file_input)
				element.clear();
			element.sendKeys(text);
		}
		else if (action instanceof SelectOptionAction) {
			SelectOptionAction select = (SelectOptionAction) action;
			String option = assembler.getText(select.getOption());
			switch (select.getInterpretation()) {
				case VALUE:
					new Select(element).selectByValue(option);
					break;
				case INDEX:
					// INDEX reads the option text as a zero-based index; non-numeric text throws
					// NumberFormatException, which waitFor doesn't retry, so the step fails at
					// once.
					new Select(element).selectByIndex(Integer.parseInt(option.trim()));
					break;
				// Any other interpretation selects by the option's visible text.
				default:
					new Select(element).selectByVisibleText(option);
			}
		}
		else if (action instanceof SelectFrameAction)
			driver.switchTo().frame(element);
		else
			new Actions(driver).moveToElement(element).perform();
	}

	/** Runs the text in the tool's own scripting, which sees the user's state. */
	private void runScript(String script) {
		// A new engine for each script, so nothing one script defines carries into the next; the
		// user-state binding is their only shared link.
		ScriptEngine engine = new ScriptEngineManager(Script.class.getClassLoader()).getEngineByName(Script.ENGINE_NAME);
		if (engine == null)
			throw new IllegalStateException("no " + Script.ENGINE_NAME + " engine to run the script");
		engine.put(Script.USER_STATE_BINDING, getUserState());
		try {
			engine.eval(script);
		}
		catch (ScriptException e) {
			// A script error becomes an IllegalStateException, a RuntimeException, so runPass
			// records it as the step's failure.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Whether the condition holds in the page now. */
	static boolean holds(Condition condition, BrowserDataSourceAssembler assembler) {
		if (condition instanceof StepCompletionModel) {
			StepCompletionModel model = (StepCompletionModel) condition;
			// A completion model in NONE mode always holds; otherwise the condition it carries is
			// checked recursively.
			return model.getMode() == StepCompletionMode.NONE || holds(StepCompletionModel.CONDITION.get(model), assembler);
		}
		if (condition instanceof ComparisonCondition) {
			ComparisonCondition comparison = (ComparisonCondition) condition;
			// Both sides are resolved from their data sources at the moment of the check, then
			// compared.
			return comparison.holds(assembler.getText(comparison.getLHS()), assembler.getText(comparison.getRHS()));
		}
		if (!(condition instanceof ElementCondition))
			throw new IllegalStateException("no way to check " + condition);
		// Every matching element is looked at, and each flag is true if any element has it: with
		// two matches, one hidden and one shown, VISIBLE holds.
		List<WebElement> found = assembler.findElements(((ElementCondition) condition).getLocator());
		boolean shown = false, clickable = false, selected = false;
		for (WebElement element : found) {
			shown |= element.isDisplayed();
			// Clickable here means displayed and enabled, not that a click would land on the
			// element.
			clickable |= element.isDisplayed() && element.isEnabled();
			selected |= element.isSelected();
		}
		switch (((ElementCondition) condition).getDescriptor()) {
			case EXISTS:
				return !found.isEmpty();
			case NOT_EXISTS:
				return found.isEmpty();
			case VISIBLE:
				return shown;
			case NOT_VISIBLE:
				return !shown;
			case CLICKABLE:
				return clickable;
			case NOT_CLICKABLE:
				return !clickable;
			case SELECTED:
				return selected;
			// Any descriptor not listed above is treated as not-selected.
			default:
				return !selected;
		}
	}

	/**
	 * Tries until the attempt gives a value, while the page isn't ready for it (no element yet, an
	 * element not shown or covered), up to the step timeout.
	 */
	private <T> T waitFor(Supplier<T> attempt, String reason) throws InterruptedException {
		// The deadline is set once, so an attempt that starts just before it can take the step
		// slightly past STEP_TIMEOUT_MS.
		long deadline = System.currentTimeMillis() + STEP_TIMEOUT_MS;
		while (true) {
			WebDriverException last;
			try {
				T result = attempt.get();
				if (result != null)
					return result;
				// A null result becomes a timeout, kept ready to throw if time runs out.
				last = new TimeoutException(reason + " after " + STEP_TIMEOUT_MS + " ms");
			}
			catch (NotFoundException | StaleElementReferenceException | ElementNotInteractableException e) {
				last = e;
			}
			// On timeout or a stop request, the last reason is thrown: the latest lookup error, or
			// the TimeoutException if the last attempt returned null.
			if (System.currentTimeMillis() > deadline || isStopRequested())
				throw last;
			// Polls every 100 ms; an interrupt during the sleep throws InterruptedException out
			// through perform and runPass.
			Thread.sleep(100);
		}
	}

	/** Closes the browser too. */
	@Override
	protected void closeConnections() {
		super.closeConnections();
		// The field is cleared before quit, so no later pass reuses the driver being closed.
		WebDriver driver = _driver;
		_driver = null;
		WebDriverLauncher.quit(driver);
	}
}

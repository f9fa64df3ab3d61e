package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.Action;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.ElementAction;
import com.dalvinia.realbrowsers.model.actions.ElementHiliterLiveEditQueue;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.ExecuteScriptAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.SelectOptionAction;
import com.dalvinia.realbrowsers.model.browsers.WebDriverLauncher;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.LocatorSuggestions;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.realbrowsers.recording.events.RecordedElement;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.FilePathDataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.trainer.playback.datasource2.browser.BrowserDataSourceAssembler;
import com.webperfcenter.trainer.recorder.RecordingHealth;
import com.webperfcenter.trainer.recorder.iConnectionMonitor;
import com.webperfcenter.trainer.recorder.iRecorder;
import com.webperfcenter.util.Debug;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chromium.ChromiumDriver;

/**
 * The real-browser recording: whether one runs, the testcase and repository it records into, and
 * the browser it watches. A script put into each page the browser shows notes what the user does
 * (clicks, text typed, options selected, files chosen, forms submitted); the recorder reads the
 * notes back through WebDriver and adds a step for each, with the locator that finds its element.
 * Going to another page, other than through a click or a form, is a step too.
 */
public class RealBrowserRecorder implements iRecorder {

	private static final RealBrowserRecorder INSTANCE = new RealBrowserRecorder();

	/** How often the recorder reads the page's notes, in milliseconds. */
	private static final long POLL_MS = 150;
	/** A page change this soon after a click or a submit is the result of it. */
	private static final long NAVIGATION_AFTER_CLICK_MS = 5000;

	/**
	 * Put into each page as it starts (and run again at each read, for a page already there): it
	 * installs the listeners once per page, which note the events in the tab's session storage, so
	 * a click on a link is still there when the next page of the site is read.
	 */
	static final String INSTALL_SCRIPT = """
		if (!window.__wpicore_recording) {
			window.__wpicore_recording = true;
			var KEY = '__wpicore_recorded_events';
			var load = function() { try { return JSON.parse(sessionStorage.getItem(KEY) || '[]'); } catch (e) { return []; } };
			window.__wpicore_drain = function() { var events = load(); sessionStorage.removeItem(KEY); return events; };
			var note = function(event) { var q = load(); q.push(event); sessionStorage.setItem(KEY, JSON.stringify(q)); };
			var unique = function(selector) { try { return document.querySelectorAll(selector).length == 1; } catch (e) { return false; } };
			var cssPath = function(el) {
				var parts = [];
				for (; el && el.nodeType == 1; el = el.parentElement) {
					if (el.id && unique('#' + CSS.escape(el.id))) { parts.unshift('#' + CSS.escape(el.id)); break; }
					var tag = el.tagName.toLowerCase(), i = 1;
					for (var s = el.previousElementSibling; s; s = s.previousElementSibling) if (s.tagName == el.tagName) i++;
					parts.unshift(el.parentElement ? tag + ':nth-of-type(' + i + ')' : tag);
				}
				return parts.join(' > ');
			};
			var xpath = function(el) {
				var parts = [];
				for (; el && el.nodeType == 1; el = el.parentElement) {
					var i = 1;
					for (var s = el.previousElementSibling; s; s = s.previousElementSibling) if (s.tagName == el.tagName) i++;
					parts.unshift(el.tagName.toLowerCase() + '[' + i + ']');
				}
				return '/' + parts.join('/');
			};
			var describe = function(el) {
				var name = el.getAttribute('name');
				return { tag: el.tagName.toLowerCase(),
					id: el.id && unique('#' + CSS.escape(el.id)) ? el.id : null,
					name: name && document.getElementsByName(name).length == 1 ? name : null,
					text: ((el.innerText || '') + '').trim().substring(0, 200),
					css: cssPath(el), xpath: xpath(el) };
			};
			var isText = function(el) {
				return el.tagName == 'TEXTAREA' || (el.tagName == 'INPUT' && !/^(button|submit|reset|checkbox|radio|image|file|hidden|range|color)$/i.test(el.type));
			};
			var pending = null;
			var typed = function(el) {
				if (el.__wpicore_value !== el.value) { el.__wpicore_value = el.value; note({ type: 'type', element: describe(el), value: el.value }); }
				if (pending === el) pending = null;
			};
			var flush = function(except) { if (pending && pending !== except) typed(pending); };
			var last_click = null;
			document.addEventListener('input', function(e) { if (isText(e.target)) pending = e.target; }, true);
			document.addEventListener('click', function(e) {
				var el = e.target.closest ? (e.target.closest('a,button,input,select,textarea,label') || e.target) : e.target;
				if (el.tagName == 'SELECT' || el.tagName == 'OPTION' || isText(el) || (el.tagName == 'LABEL' && el.control)) return;
				flush(el);
				last_click = el;
				note({ type: 'click', element: describe(el) });
			}, true);
			document.addEventListener('change', function(e) {
				var el = e.target;
				if (el.tagName == 'SELECT') {
					flush(el);
					var option = el.options[el.selectedIndex];
					note({ type: 'select', element: describe(el), value: option ? option.text : '' });
				}
				else if (el.tagName == 'INPUT' && el.type == 'file') { flush(el); note({ type: 'file', element: describe(el) }); }
				else if (isText(el)) { flush(el); typed(el); }
			}, true);
			document.addEventListener('submit', function(e) {
				flush(null);
				if (!e.submitter || e.submitter !== last_click) note({ type: 'submit', element: describe(e.target) });
			}, true);
		}
		""";

	/** Run at each read: gives (and forgets) the events noted so far. */
	static final String CAPTURE_SCRIPT = INSTALL_SCRIPT + "return window.__wpicore_drain();";

	/** Outlines the element given, as the locator being edited finds it. */
	private static final String HILITE_SCRIPT = "arguments[0].style.outline = '3px solid #f0a000'; arguments[0].scrollIntoView({block: 'center'});";

	private final List<RealBrowserRecorderListener> _listeners = new CopyOnWriteArrayList<RealBrowserRecorderListener>();
	private volatile boolean _recording;
	private volatile SteppedTestcase _testcase;
	private volatile Repository _repository;
	private volatile WebDriver _driver;
	private volatile Thread _capture;
	private int _next_event_id;
	private final RecordingHealth _health = new RecordingHealth();

	private RealBrowserRecorder() {
	}

	public static RealBrowserRecorder getInstance() {
		return INSTANCE;
	}

	public void addListener(RealBrowserRecorderListener listener) {
		_listeners.add(listener);
	}

	@Override
	public RecordingHealth getRecordingHealthInfo() {
		return _health;
	}

	/** The browser talks to its servers directly, so there is no proxied traffic that could stall. */
	@Override
	public iConnectionMonitor getMonitor() {
		return () -> false;
	}

	@Override
	public boolean getRecording() {
		return _recording;
	}

	/** @return the testcase of the recording running or last run, or null */
	public SteppedTestcase getTestcase() {
		return _testcase;
	}

	public Repository getRepository() {
		return _repository;
	}

	/** @return the browser being recorded, or null when no recording runs */
	public WebDriver getDriver() {
		return _driver;
	}

	/**
	 * Starts recording into the testcase of the repository what the user does in the browser,
	 * which shows the launch URL when this returns; a web address there is the first step.
	 */
	public synchronized void startRecording(Repository repository, SteppedTestcase testcase, WebDriver driver, String launch_url) {
		if (_recording)
			throw new IllegalStateException("a real-browser recording is running");
		_repository = repository;
		_testcase = testcase;
		_driver = driver;
		_next_event_id = 0;
		if (testcase.getRecording() == null)
			testcase.setRecording(new BrowserRecording());
		if (driver instanceof ChromiumDriver)
			((ChromiumDriver) driver).executeCdpCommand("Page.addScriptToEvaluateOnNewDocument", Map.of("source", INSTALL_SCRIPT));
		driver.get(launch_url);
		_recording = true;
		for (RealBrowserRecorderListener listener : _listeners)
			listener.started();
		_capture = new Thread(() -> capture(driver, launch_url), "Real-browser recorder");
		_capture.setDaemon(true);
		_capture.start();
	}

	/** Ends the recording: the last events are read, the browser closes and the repository is saved. */
	public void stopRecording() {
		Thread capture;
		WebDriver driver;
		synchronized (this) {
			if (!_recording)
				return;
			_recording = false;
			capture = _capture;
			driver = _driver;
			_capture = null;
			_driver = null;
		}
		if (capture != null && capture != Thread.currentThread())
			try {
				capture.join(10000);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		WebDriverLauncher.quit(driver);
		Repository repository = _repository;
		try {
			if (repository != null && repository.isWriteEnabled() && repository.getSource() != null)
				repository.save();
		}
		catch (IOException e) {
			Debug.log.out("RealBrowserRecorder.stopRecording() - unable to save " + repository.getFilePath(), e);
		}
		for (RealBrowserRecorderListener listener : _listeners)
			listener.stopped();
	}

	/** Reads the page's notes until the recording stops, and once more then; a closed browser stops it. */
	private void capture(WebDriver driver, String launch_url) {
		String last_url = null;
		long last_click = 0;
		try {
			if (launch_url.startsWith("http:") || launch_url.startsWith("https:"))
				addStep(new GotoUrlAction(), text(launch_url), null, "goto", null);
			last_url = driver.getCurrentUrl();
			boolean last_read = false;
			while (!last_read) {
				last_read = !_recording;
				try {
					// The address is read before the events: the events of a page that changed
					// since are read with it, so its change is known to come from a click or a form.
					String url = driver.getCurrentUrl();
					boolean clicked = false;
					for (Object event : readEvents(driver)) {
						if (addStep((Map<?, ?>) event)) {
							last_click = System.currentTimeMillis();
							clicked = true;
						}
					}
					if (!url.equals(last_url)) {
						if (System.currentTimeMillis() - last_click > NAVIGATION_AFTER_CLICK_MS && (url.startsWith("http:") || url.startsWith("https:")))
							addStep(new GotoUrlAction(), text(url), null, "goto", null);
						last_url = url;
						// A click read with a change seen late may have been made on the new page,
						// and the page it leads to is still to come.
						if (!clicked)
							last_click = 0;
					}
					hilite(driver);
				}
				catch (NoSuchWindowException | NoSuchSessionException e) {
					throw e;
				}
				catch (WebDriverException e) {
					// A page being left or loaded runs no script; the next read finds the new page.
					driver.getWindowHandle();
				}
				if (!last_read)
					Thread.sleep(POLL_MS);
			}
		}
		catch (WebDriverException e) {
			if (_recording) {
				Debug.log.out("RealBrowserRecorder - the browser was closed; the recording ends", e);
				stopRecording();
			}
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static List<?> readEvents(WebDriver driver) {
		Object events = ((JavascriptExecutor) driver).executeScript(CAPTURE_SCRIPT);
		return events instanceof List ? (List<?>) events : List.of();
	}

	/** Outlines in the page the element of the locator being edited, if one waits. */
	private static void hilite(WebDriver driver) {
		ElementLocator locator = ElementHiliterLiveEditQueue.getInstance().takeLocator();
		if (locator == null)
			return;
		try {
			BrowserDataSourceAssembler assembler = new BrowserDataSourceAssembler(new com.dalvinia.net.http.UserState(), driver, null);
			for (WebElement element : assembler.findElements(locator))
				((JavascriptExecutor) driver).executeScript(HILITE_SCRIPT, element);
		}
		catch (RuntimeException e) {
			Debug.log.out("RealBrowserRecorder - the locator finds nothing to outline: " + locator);
		}
	}

	/**
	 * Adds the step of one event the page noted.
	 * @return true for a click or a submit, after which the page may change
	 */
	private boolean addStep(Map<?, ?> event) {
		String type = String.valueOf(event.get("type"));
		Map<?, ?> element = (Map<?, ?>) event.get("element");
		RecordedElement recorded = new RecordedElement(string(element, "tag"), string(element, "id"), string(element, "name"),
			string(element, "text"), string(element, "css"), string(element, "xpath"));
		switch (type) {
			case "click":
				addStep(new ClickElementAction(), null, recorded, type, null);
				return true;
			case "type":
				addStep(new EnterTextAction(), text(string(event, "value")), recorded, type, null);
				return false;
			case "file":
				addStep(new EnterTextAction(), new FilePathDataSource(DataSourceInitializer.createUserInitiatedContext()), recorded, type, null);
				return false;
			case "select":
				SelectOptionAction select = new SelectOptionAction();
				select.setOption(text(string(event, "value")));
				addStep(select, null, recorded, type, null);
				return false;
			case "submit":
				String form = "document.querySelector(" + quote(recorded.getCssSelector()) + ").submit();";
				addStep(new ExecuteScriptAction(), text(form), null, type, recorded);
				return true;
			default:
				Debug.log.out("RealBrowserRecorder - unknown event " + type);
				return false;
		}
	}

	/**
	 * Adds a step doing the action to the end of the testcase.
	 * @param source the text of the action (URL, text typed, script), or null
	 * @param element the element the action is on, or null
	 * @param noted the element the event was on when the action has none, or null
	 */
	private void addStep(Action action, DataSource<RealBrowser> source, RecordedElement element, String type, RecordedElement noted) {
		SteppedTestcase testcase = _testcase;
		int id = _next_event_id++;
		testcase.getRecording().addEvent(new RecordedBrowserEvent(id, type, element != null ? element : noted));
		if (element != null) {
			List<ElementLocator> locators = LocatorSuggestions.suggestLocators(element);
			if (!locators.isEmpty())
				((ElementAction) action).setLocator(locators.get(0));
		}
		if (action instanceof GotoUrlAction)
			((GotoUrlAction) action).setDatasource(source);
		else if (action instanceof EnterTextAction)
			((EnterTextAction) action).setDatasource(source);
		else if (action instanceof ExecuteScriptAction)
			((ExecuteScriptAction) action).setDatasource(source);
		final Step step = new SingleActionStep(action);
		step.setRecordedEventId(Integer.valueOf(id));
		testcase.commit(testcase.newModificationBuilder().modifyStructure(steps -> {
			steps.add(step);
			return steps;
		}));
	}

	@SuppressWarnings("unchecked")
	private static DataSource<RealBrowser> text(String text) {
		return new FixedValueSource<RealBrowser>(DataSourceInitializer.createUserInitiatedContext(), text);
	}

	private static String string(Map<?, ?> map, String key) {
		Object value = map == null ? null : map.get(key);
		return value == null ? null : value.toString();
	}

	/** @return the text as a JavaScript string */
	private static String quote(String text) {
		StringBuilder quoted = new StringBuilder("'");
		for (char c : String.valueOf(text).toCharArray())
			quoted.append(c == '\'' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return quoted.append('\'').toString();
	}
}

/*
 * Extends the assembly context with a WebDriver, an upload file and the locator of the element the
 * current step acts on, so that page-reading sources can reach the browser. Element lookups go
 * through toBy, which resolves the next-step placeholder, assembles the locator's own value source
 * with this same assembler and maps the descriptor to a Selenium By. A placeholder locator can
 * only be resolved after setNextStepLocator has been given a real locator; otherwise the lookup
 * throws.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.locators.ElementLocatedInNextStep;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorWithSingleDatasource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.File;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * The assembler of the real-browser player: the sources it assembles read the page its browser
 * shows ({@link BrowserSources}, {@link ElementLocatorDataSource}) and the file it uploads.
 */
public class BrowserDataSourceAssembler extends DataSourceAssembler implements RealBrowser {

	public BrowserDataSourceAssembler(UserState user_state, WebDriver driver, File upload_file) {
		super(user_state);
		_driver = driver;
		_upload_file = upload_file;
	}

	public WebDriver getDriver() {
		return _driver;
	}

	/** @return the file that file inputs are given ({@link com.dalvinia.trainer.playback.datasource2.FilePathDataSource}) */
	public File getUploadFile() {
		return _upload_file;
	}

	/** The locator that {@link ElementLocatedInNextStep} stands for while the current step runs. */
	public void setNextStepLocator(ElementLocator locator) {
		_next_step_locator = locator;
	}

	/** @return how the locator finds its element in the page */
	public By toBy(ElementLocator locator) {
		// The placeholder stands for the locator given to setNextStepLocator. It fails when none
		// is set, or when that locator is the placeholder itself, which would otherwise recurse
		// forever.
		if (locator == ElementLocatedInNextStep.ELEMENT_LOCATED_IN_NEXT_STEP) {
			if (_next_step_locator == null || _next_step_locator == locator)
				throw new NoSuchElementException("the next step acts on no element");
			return toBy(_next_step_locator);
		}
		if (!(locator instanceof ElementLocatorWithSingleDatasource))
			throw new NoSuchElementException("no way to find an element with " + locator);
		ElementLocatorWithSingleDatasource single = (ElementLocatorWithSingleDatasource) locator;
		// The search value is itself a source, assembled here with this assembler, so it may use
		// the user state or read the page.
		String value = getValueAsString(this, single.getDatasource());
		switch (single.getDescriptor()) {
			case ID:
				return By.id(value);
			case NAME:
				return By.name(value);
			case LINK_TEXT:
				return By.linkText(value);
			case XPATH:
				return By.xpath(value);
			// Any descriptor not listed above is treated as a CSS selector.
			default:
				return By.cssSelector(value);
		}
	}

	/** @return the elements of the page the locator finds, maybe none */
	public List<WebElement> findElements(ElementLocator locator) {
		return _driver.findElements(toBy(locator));
	}

	/** @throws NoSuchElementException when the page holds no such element */
	public WebElement findElement(ElementLocator locator) {
		return _driver.findElement(toBy(locator));
	}

	/** @return the text of the source, read from the browser where it is a browser source */
	public String getText(DataSource<RealBrowser> source) {
		return getValueAsString(this, source);
	}

	/** @throws IllegalStateException when the assembler isn't the real-browser player's */
	public static BrowserDataSourceAssembler of(DataSourceAssembler assembler, Object source) {
		// Page-reading sources call this first, so using them outside a real-browser replay fails
		// with a message naming the source rather than with a ClassCastException.
		if (!(assembler instanceof BrowserDataSourceAssembler))
			throw new IllegalStateException(source + " is read from the page of a real browser, in a real-browser replay only");
		return (BrowserDataSourceAssembler) assembler;
	}

	private final WebDriver _driver;
	private final File _upload_file;
	/**
	 * Volatile, so a locator set by one thread is seen by the thread that assembles sources.
	 */
	private volatile ElementLocator _next_step_locator;
}

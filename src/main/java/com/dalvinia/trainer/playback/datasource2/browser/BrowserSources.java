/*
 * Lists values read straight from the browser's current page. Each constant is a stateless source
 * that, when assembled, asks the real-browser assembler's WebDriver for its value and returns it
 * as UTF-8. The constants carry no metadata and no children.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * Values the real browser gives about the page it shows.
 */
public enum BrowserSources implements DataSource<RealBrowser> {
	URL,
	TITLE,
	TEXT_ON_PAGE,
	PAGE_SOURCE;

	@Override
	public DataSourceMetaData getMetaData() {
		return null;
	}

	@Override
	public DataSource<RealBrowser> replaceReferences(DataSourceReplacementContext context) {
		// The context's mapping decides whether the constant stays or is replaced.
		return context.map(this);
	}

	/**
	 * Reads the value from the page the player's browser shows.
	 */
	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		WebDriver driver = BrowserDataSourceAssembler.of(assembler, this).getDriver();
		String value;
		switch (this) {
			case URL:
				value = driver.getCurrentUrl();
				break;
			case TITLE:
				value = driver.getTitle();
				break;
			case TEXT_ON_PAGE:
				// Takes the visible text of the body element; a page without a body makes
				// findElement throw.
				value = driver.findElement(By.tagName("body")).getText();
				break;
			default:
				value = driver.getPageSource();
		}
		return ByteBuffer.wrap(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
	}
}

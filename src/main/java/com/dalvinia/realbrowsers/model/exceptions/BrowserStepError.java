/*
 * Carries what was captured when a browser step failed, on top of PlaybackError: the page HTML, a
 * screenshot, the replay's record and an optional description. Any of the captured parts may be
 * null, and the description stays null when the three-argument constructor is used.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.webperfcenter.trainer.model.PlaybackError;

/** A step that failed in the browser, with the page's HTML and a screenshot taken then. */
public class BrowserStepError extends PlaybackError {

	private static final long serialVersionUID = 1L;

	private String _description;
	private final String _html;
	private final byte[] _screenshot;
	private final Object _replay;

	/**
	 * @param html       the page's HTML when the step failed, or null
	 * @param screenshot the image of the page then, or null
	 * @param replay     what the replay recorded of the step, or null
	 */
	public BrowserStepError(String html, byte[] screenshot, Object replay) {
		_html = html;
		_screenshot = screenshot;
		_replay = replay;
	}

	/** @param description what failed: the step and why */
	public BrowserStepError(String description, String html, byte[] screenshot, Object replay) {
		// Delegates so the captured parts are set in one place; this constructor only adds the
		// description.
		this(html, screenshot, replay);
		_description = description;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	public String getHTML() {
		return _html;
	}

	public byte[] getScreenshot() {
		// Returns the array held by the error itself, so a change made by a caller shows here too.
		return _screenshot;
	}

	public Object getReplay() {
		return _replay;
	}
}

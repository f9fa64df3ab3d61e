/*
 * Holds one immutable replay outcome. The error list is copied at construction and handed out
 * read-only. Success needs both completion and no errors, so a completed run with one error, or an
 * aborted run with none, is unsuccessful.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The outcome of one replay of a browser testcase: whether it ran to the end, and its errors. */
public class BrowserTestcaseReplay implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean _completed;
	private final List<BrowserStepError> _errors;

	public BrowserTestcaseReplay(boolean completed, List<BrowserStepError> errors) {
		_completed = completed;
		// Copied so that later changes to the caller's list cannot alter the outcome.
		_errors = new ArrayList<BrowserStepError>(errors);
	}

	public List<BrowserStepError> getErrors() {
		return Collections.unmodifiableList(_errors);
	}

	public boolean isSuccessful() {
		return _completed && _errors.isEmpty();
	}
}

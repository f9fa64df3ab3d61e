/*
 * Decides whether a recorded error should be excluded: it matches when every pattern that is set
 * is found, case-insensitively, in the matching field. URL and status code come only from playback
 * errors, and the description from any error. The patterns are compiled again on every check and
 * are never cached.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.webperfcenter.util.Error;

/**
 * Leaves out of a load test result the errors that match: each pattern that is set (a regular
 * expression, case ignored) must be found in the error's URL, description or status code. A rule
 * needs at least one pattern, and all must be valid expressions.
 */
public class ErrorExclusionRule implements Serializable {

	private static final long serialVersionUID = 1L;

	public ErrorExclusionRule(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public String getUrlPattern() {
		return _url_pattern;
	}

	public void setUrlPattern(String pattern) {
		// A blank pattern is stored as null, which means "not set" and so matches anything.
		_url_pattern = emptyToNull(pattern);
	}

	public String getDescriptionPattern() {
		return _description_pattern;
	}

	public void setDescriptionPattern(String pattern) {
		_description_pattern = emptyToNull(pattern);
	}

	public String getStatusCodePattern() {
		return _status_code_pattern;
	}

	public void setStatusCodePattern(String pattern) {
		_status_code_pattern = emptyToNull(pattern);
	}

	public boolean isValid() {
		if (_url_pattern == null && _description_pattern == null && _status_code_pattern == null)
			return false;
		// compile(null) gives null without throwing, so unset patterns pass; only a syntax error
		// in a set pattern makes the rule invalid.
		try {
			compile(_url_pattern);
			compile(_description_pattern);
			compile(_status_code_pattern);
			return true;
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

	/** True when the rule is valid and every pattern set is found in the error. */
	public boolean matches(Error error) {
		// An invalid rule never matches, so a broken pattern excludes nothing instead of throwing.
		// The enabled flag is not looked at here.
		if (!isValid())
			return false;
		String url = null;
		String status = null;
		// Other error types have no URL or status, so any rule with a URL or status pattern never
		// matches them.
		if (error instanceof PlaybackError) {
			PlaybackError playback_error = (PlaybackError) error;
			if (playback_error.getRequest() != null)
				url = playback_error.getRequest().getHostPathQuery();
			if (playback_error.getResponse() != null)
				status = Integer.toString(playback_error.getResponse().getStatusLine().getStatusCode());
		}
		return find(_url_pattern, url) && find(_description_pattern, error.getDescription()) && find(_status_code_pattern, status);
	}

	private static boolean find(String pattern, String value) {
		if (pattern == null)
			return true;
		// find looks for the pattern anywhere in the value: "50" is found in "503", so ^ and $ are
		// needed for an exact match. A set pattern against a null value is false.
		return value != null && compile(pattern).matcher(value).find();
	}

	private static Pattern compile(String pattern) {
		return pattern == null ? null : Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	}

	private static String emptyToNull(String pattern) {
		return (pattern == null || pattern.trim().isEmpty()) ? null : pattern;
	}

	private String _name;
	/**
	 * New rules start enabled.
	 */
	private boolean _enabled = true;
	private String _url_pattern;
	private String _description_pattern;
	private String _status_code_pattern;
}

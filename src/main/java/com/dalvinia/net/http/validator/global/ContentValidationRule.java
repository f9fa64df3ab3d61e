/*
 * Holds a text, a regex flag and a match-is-error flag, and turns them into a ContentValidator for
 * each transaction that has a recorded response. isValid keeps a rule with empty text or a bad
 * expression from being applied.
 */
package com.dalvinia.net.http.validator.global;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.validator.ContentValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.webperfcenter.util.TextFactory;

/**
 * Each response's content must hold a text, or, when a match is an error, must not hold it (for
 * example an error page's wording). The text may be a regular expression.
 */
public class ContentValidationRule extends ValidationRule {

	static final String TYPE = "content";

	public ContentValidationRule(String text, boolean regex, boolean match_is_error) {
		_text = text;
		_regex = regex;
		_match_is_error = match_is_error;
	}

	public boolean getMatchIsError() {
		return _match_is_error;
	}

	@Override
	public boolean isDefault() {
		return false;
	}

	@Override
	public boolean isValid() {
		// Empty text is never valid; otherwise plain text is always valid, and a regular
		// expression must compile, which is tested again on each call.
		if (_text.isEmpty())
			return false;
		if (!_regex)
			return true;
		try {
			Pattern.compile(_text);
			return true;
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

	@Override
	public CharSequence getMessage() {
		return _text;
	}

	/** Applies to transactions that have a recorded response. */
	@Override
	public HttpValidator createValidator(HttpTransaction txn) {
		if (txn.getResponse() == null)
			return null;
		ContentValidator validator = new ContentValidator();
		// The text becomes a fixed value source, so the validator resolves it to the text itself;
		// the filter is set to the whole content explicitly.
		validator.setContentSource(new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), _text));
		validator.setHttpMessageFilter(HttpMessageFilters.CONTENT);
		validator.setTreatAsRegularExpression(_regex);
		validator.setMatchIsError(_match_is_error);
		return validator;
	}


	@Override
	public String toString() {
		// The message key depends on whether a match is an error; the text is its argument.
		return TextFactory.getText(_match_is_error ? "ContentValidationRule.error" : "ContentValidationRule.required", _text);
	}

	private final String _text;
	private final boolean _regex;
	private final boolean _match_is_error;
}

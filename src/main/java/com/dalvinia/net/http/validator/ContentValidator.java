/*
 * validate resolves the data source to a text with the user state, takes the bytes of the response
 * that the filter picks and searches them for the text, plainly or as a regular expression. The
 * result is null for a pass, or a message naming the text.
 */
package com.dalvinia.net.http.validator;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.webperfcenter.util.TextFactory;

/**
 * Looks for a text (the value of a data source, so it may come from a dataset or a variable) in
 * the part of the response the filter chooses. The response fails when the text is missing, or,
 * with "match is error", when it is found. The text may be a regular expression.
 */
public class ContentValidator extends HttpValidator {

	private static final long serialVersionUID = 1L;

	public DataSource getContentSource() {
		return _source;
	}

	public void setContentSource(DataSource source) {
		_source = source;
	}

	public HttpMessageFilter getHttpMessageFilter() {
		return _filter;
	}

	public void setHttpMessageFilter(HttpMessageFilter filter) {
		// A null filter falls back to the whole content, so _filter is never null when validate
		// uses it.
		_filter = filter == null ? HttpMessageFilters.CONTENT : filter;
	}

	public boolean getTreatAsRegularExpression() {
		return _regex;
	}

	public void setTreatAsRegularExpression(boolean regex) {
		_regex = regex;
	}

	public boolean isMatchIsError() {
		return _match_is_error;
	}

	public void setMatchIsError(boolean match_is_error) {
		_match_is_error = match_is_error;
	}

	@Override
	public String validate(HttpRequest request, HttpResponse response, UserState state) {
		// Without a source there is nothing to look for, so the response passes.
		if (_source == null)
			return null;
		// A missing state is replaced by an empty one, so the source can still be resolved.
		String text = DataSourceAssembler.getValueAsString(new DataSourceAssembler(state == null ? new UserState() : state), _source);
		// ISO-8859-1 maps each byte to one character and back, so the bytes are kept as they are;
		// a null response is searched as empty content.
		String content = response == null ? "" : new String(_filter.captureBytes(response), StandardCharsets.ISO_8859_1);
		boolean found;
		if (_regex) {
			try {
				// For a regular expression, the bytes are read as UTF-8 so that a pattern with
				// non-ASCII characters matches them. find looks anywhere in the content, and a
				// pattern that doesn't compile fails the response with a message instead of
				// throwing.
				found = Pattern.compile(text).matcher(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).find();
			} catch (PatternSyntaxException e) {
				return TextFactory.getText("ContentValidator.bad_expression", text);
			}
		} else {
			// the content is read as ISO-8859-1, so the text is compared in the same byte form
			found = content.contains(new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
		}
		// Fails when the outcome equals the flag: with match-is-error off, a missing text gives
		// found false and so "not_found"; with it on, a found text gives "found".
		if (found == _match_is_error)
			return TextFactory.getText(_match_is_error ? "ContentValidator.found" : "ContentValidator.not_found", text);
		return null;
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText(_match_is_error ? "ContentValidator.description_absent" : "ContentValidator.description_present",
			String.valueOf(_source));
	}

	private DataSource _source;
	private HttpMessageFilter _filter = HttpMessageFilters.CONTENT;
	private boolean _regex;
	private boolean _match_is_error;
}

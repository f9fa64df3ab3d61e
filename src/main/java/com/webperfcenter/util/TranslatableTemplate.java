/*
 * Splits a translated template into two parallel lists, one of tokens and one of strings. split
 * builds them lazily, and they stay cached until addParameter clears them. Each square-bracket
 * part maps to the title token and each "{n}" with a known n maps to parameter n. Text between the
 * places maps to the text token. Last, a title is inserted first if none was found, and unplaced
 * parameters are appended.
 */
package com.webperfcenter.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A translated text with places for tokens, such as the editors of a step: "[Click] {0} on {1}".
 * The part in square brackets is the title and takes the title token; "{n}" takes parameter n;
 * the rest is plain text and takes the text token. A template without a title gets the title
 * token first, and parameters the template doesn't place are put last, so each token is shown.
 * <p>
 * The template is split into segments: a token and a string each, at the same index.
 */
public class TranslatableTemplate<T> {
	/**
	 * Group 1 holds a title's text and group 2 a parameter number; each match sets exactly one of
	 * them.
	 */
	private static final Pattern PLACE = Pattern.compile("\\[([^\\]]*)\\]|\\{(\\d+)\\}");

	private final String _source;
	private final T _text_token;
	private final T _title_token;
	private final List<T> _params;
	private List<T> _token_segments = null;
	private List<String> _string_segments = null;

	/**
	 * @param text_token the token of plain text segments; null for none.
	 */
	public TranslatableTemplate(String source, T text_token, T title_token, List<T> params) {
		_source = source;
		_text_token = text_token;
		_title_token = title_token;
		// The list is copied, so addParameter doesn't change the caller's list.
		_params = new ArrayList<T>(params);
	}

	/**
	 * @return the title of the template: the text of its part in square brackets, or the whole text
	 *         when it has none.
	 */
	public static String getTitleString(String template) {
		Matcher m = PLACE.matcher(template);
		while (m.find()) {
			if (m.group(1) != null)
				return m.group(1);
		}
		return template;
	}

	public void addParameter(T param) {
		_params.add(param);
		// Only the token list is cleared; it is the one split checks, so both lists are rebuilt on
		// the next get.
		_token_segments = null;
	}

	public List<T> getTokenSegments() {
		split();
		return _token_segments;
	}

	public List<String> getStringSegments() {
		split();
		return _string_segments;
	}

	private void split() {
		if (_token_segments != null)
			return;
		List<T> tokens = new ArrayList<T>();
		List<String> strings = new ArrayList<String>();
		boolean[] placed = new boolean[_params.size()];
		boolean has_title = false;
		Matcher m = PLACE.matcher(_source);
		int end = 0;
		while (m.find()) {
			int param = m.group(2) == null ? -1 : Integer.parseInt(m.group(2));
			// A "{n}" beyond the parameters is skipped; end doesn't move past it, so it stays
			// inside the surrounding text segment.
			if (param >= _params.size())
				continue;
			// Places that follow each other directly add no empty text segment between them.
			if (m.start() > end) {
				tokens.add(_text_token);
				strings.add(_source.substring(end, m.start()));
			}
			// Example: "[Click] {0} on {1}" with two parameters gives five segments: title
			// "Click", text " ", parameter 0 as "{0}", text " on ", and parameter 1 as "{1}".
			if (param < 0) {
				has_title = true;
				tokens.add(_title_token);
				strings.add(m.group(1));
			} else {
				placed[param] = true;
				tokens.add(_params.get(param));
				strings.add(m.group());
			}
			end = m.end();
		}
		if (end < _source.length()) {
			tokens.add(_text_token);
			strings.add(_source.substring(end));
		}
		if (!has_title) {
			// Without a title, the whole source becomes the title's string, placed ahead of the
			// segments that already cover the same text.
			tokens.add(0, _title_token);
			strings.add(0, _source);
		}
		// Example: "Open {0}" with three parameters ends with parameters 1 and 2 as "{1}" and
		// "{2}".
		for (int p = 0; p < placed.length; p++) {
			if (!placed[p]) {
				tokens.add(_params.get(p));
				strings.add("{" + p + "}");
			}
		}
		// Unmodifiable views, so callers can't change the cached segments.
		_token_segments = Collections.unmodifiableList(tokens);
		_string_segments = Collections.unmodifiableList(strings);
	}
}

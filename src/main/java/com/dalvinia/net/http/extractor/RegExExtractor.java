/*
 * Runs the pattern over the filtered response, one find per entry of the occurrence list, so the
 * nth entry reads the nth match and each search starts after the previous match. For each
 * CaptureParameter in an entry it stores that group, decoded, in the named variable. Running out
 * of matches, or asking for a group the pattern lacks, throws ExtractorSourceNotFoundException,
 * while variables already written for earlier matches stay set.
 */
package com.dalvinia.net.http.extractor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.webperfcenter.util.TextFactory;

/**
 * Extracts the capture groups of a regular expression. The occurrence list holds, for the
 * first, second... match of the expression, one entry per capture group (group 0 is the whole
 * match): a {@link CaptureParameter} naming the variable the group is stored in, or null for a
 * group that is not kept. The text is searched as ISO-8859-1, so that offsets are bytes.
 */
public class RegExExtractor extends DecodingExtractor {

	private static final long serialVersionUID = 1L;

	/** Names the variable one capture group is stored in. */
	public static class CaptureParameter implements java.io.Serializable {
		private static final long serialVersionUID = 1L;

		public CaptureParameter(String variable_name) {
			_variable_name = variable_name;
		}

		public String getVariableName() {
			return _variable_name;
		}

		private final String _variable_name;
	}

	/**
	 * @param tag the actor's tag, or null
	 */
	public RegExExtractor(Pattern pattern, List<List<?>> occurrences, IVariableDecoder decoder, HttpMessageFilter filter, String tag) {
		super(decoder, filter);
		_pattern = pattern;
		_occurrences = new ArrayList<List<?>>();
		// Each inner list is copied, so later changes to the caller's lists do not alter this
		// extractor.
		for (List<?> groups : occurrences)
			_occurrences.add(new ArrayList<Object>(groups));
		setTag(tag);
	}

	public Pattern getPattern() {
		return _pattern;
	}

	public List<List<?>> getOccurrences() {
		return _occurrences;
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState state, HttpTransaction txn)
		throws ExtractorSourceNotFoundException {
		BaseMessage message = response;
		if (message == null)
			throw new ExtractorSourceNotFoundException("no response");
		// ISO-8859-1 maps each byte to one char and back, so group values turn back into the exact
		// bytes received before decoding.
		String text = new String(getHttpMessageFilter().captureBytes(message), StandardCharsets.ISO_8859_1);
		Matcher matcher = _pattern.matcher(text);
		for (int occurrence = 0; occurrence < _occurrences.size(); occurrence++) {
			// With two occurrence entries and a single match in the text, the first entry's
			// variables are set and the second find fails, reporting match 2.
			if (!matcher.find())
				throw new ExtractorSourceNotFoundException("match " + (occurrence + 1) + " of " + _pattern.pattern() + " not found");
			List<?> groups = _occurrences.get(occurrence);
			for (int group = 0; group < groups.size(); group++) {
				Object param = groups.get(group);
				// Null, or any object other than a CaptureParameter, marks a group that is not
				// kept.
				if (!(param instanceof CaptureParameter))
					continue;
				// A group's index is its position in the entry, with 0 for the whole match, so the
				// entry [null, p] stores group 1 in p's variable.
				if (group > matcher.groupCount())
					throw new ExtractorSourceNotFoundException("no group " + group + " in " + _pattern.pattern());
				String value = matcher.group(group);
				state.setVariable(((CaptureParameter)param).getVariableName(),
					value == null ? null : decode(value.getBytes(StandardCharsets.ISO_8859_1)));
			}
		}
	}

	@Override
	public Collection<String> getUserVariableNames() {
		// A LinkedHashSet keeps first-seen order and drops a name used in several occurrences, so
		// getVariableName gives the first captured variable.
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (List<?> groups : _occurrences)
			for (Object param : groups)
				if (param instanceof CaptureParameter)
					names.add(((CaptureParameter)param).getVariableName());
		return names;
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("RegExExtractor.description", String.join(", ", getUserVariableNames()), _pattern.pattern());
	}

	private final Pattern _pattern;
	private final List<List<?>> _occurrences;
}

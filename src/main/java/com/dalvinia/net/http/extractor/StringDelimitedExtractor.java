/*
 * Finds the bytes between a prefix and a suffix in the filtered response, at the Nth occurrence of
 * the prefix, and stores them, passed through the inherited decode, in one user variable. The
 * delimiters become bytes through ISO-8859-1, one byte per char, so the search runs on the raw
 * bytes without decoding the response. A missing prefix or suffix throws
 * ExtractorSourceNotFoundException and leaves the variable unchanged.
 */
package com.dalvinia.net.http.extractor;

import java.util.Collection;
import java.util.Collections;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.webperfcenter.util.TextFactory;

/**
 * Extracts the bytes between a prefix and a suffix, at the given occurrence of the prefix
 * (1 for the first).
 */
public class StringDelimitedExtractor extends DecodingExtractor {

	private static final long serialVersionUID = 1L;

	public StringDelimitedExtractor(String prefix, String suffix, int occurrence, String variable_name,
		IVariableDecoder decoder, HttpMessageFilter filter) {
		super(decoder, filter);
		_prefix = prefix;
		_suffix = suffix;
		// An occurrence of 0 or less is treated as 1.
		_occurrence = Math.max(1, occurrence);
		_variable_name = variable_name;
	}

	public String getPrefix() {
		return _prefix;
	}

	public String getSuffix() {
		return _suffix;
	}

	public int getOccurrence() {
		return _occurrence;
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState state, HttpTransaction txn)
		throws ExtractorSourceNotFoundException {
		if (response == null)
			throw new ExtractorSourceNotFoundException("no response");
		byte[] content = getHttpMessageFilter().captureBytes(response);
		byte[] prefix = _prefix.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		byte[] suffix = _suffix.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		int pos = -1;
		int from = 0;
		for (int i = 0; i < _occurrence; i++) {
			pos = indexOf(content, prefix, from);
			if (pos < 0)
				throw new ExtractorSourceNotFoundException("prefix not found: " + _prefix);
			// The next search starts past the matched prefix, so occurrences never overlap; the
			// max with 1 stops an empty prefix from matching the same spot again, so with an empty
			// prefix occurrence 3 lands on position 2.
			from = pos + Math.max(prefix.length, 1);
		}
		// The value begins just past the prefix: in "a=1;b=2;" the prefix "b=" is found at 4, so
		// start is 6.
		int start = pos + prefix.length;
		// An empty suffix takes everything to the end; otherwise the first suffix at or after
		// start ends the value, so ";" at 7 yields "2".
		int end = suffix.length == 0 ? content.length : indexOf(content, suffix, start);
		if (end < 0)
			throw new ExtractorSourceNotFoundException("suffix not found: " + _suffix);
		byte[] value = new byte[end - start];
		System.arraycopy(content, start, value, 0, value.length);
		state.setVariable(_variable_name, decode(value));
	}

	/**
	 * Plain byte search returning the first i at or after from where every byte of what matches,
	 * or -1. A negative from counts as 0, and an empty what matches at from itself when from is
	 * within data.
	 */
	static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	@Override
	public Collection<String> getUserVariableNames() {
		return Collections.singletonList(_variable_name);
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("StringDelimitedExtractor.description", _variable_name, _prefix, _suffix);
	}

	private final String _prefix;
	private final String _suffix;
	private final int _occurrence;
	private final String _variable_name;
}

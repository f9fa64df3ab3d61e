/*
 * Searches earlier responses, latest first, for a request field's recorded value. An occurrence
 * counts only when the text just before it on its line names the field, or a name the equivalency
 * families hold equal. That text becomes the assignment's prefix, and the single character after
 * the value becomes its suffix. acceptsField decides which field names a detector handles, and
 * min_length skips values too short to be meaningful.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds where the recorded value of a request field came from: the latest earlier response whose
 * content holds the value right after the field's name (or an equivalent name), such as
 * name="sid" value="..." in a form or "sid":"..." in JSON.
 */
public class FieldAssignmentDetector {
	public FieldAssignmentDetector(String name, Pattern field_names, Collection<String> families, int min_length) {
		_name = name;
		_field_names = field_names;
		_families = new ArrayList<String>(families);
		_min_length = min_length;
	}

	/**
	 * The families of name equivalency rules this detector uses.
	 */
	public Collection<String> getFieldEquivalencyFamilies() {
		return _families;
	}

	@Override
	public String toString() {
		return _name;
	}

	public boolean acceptsField(String field_name) {
		// The pattern must match the whole name, not only part of it.
		return _field_names.matcher(field_name).matches();
	}

	/**
	 * The assignment of the value from the latest earlier transaction whose response holds it, or
	 * null when none does.
	 */
	public FieldAssignment detect(String field_name, String value, List<HttpTransaction> earlier, FieldNameEquivalencyContext equivalency) {
		// Short values are never assigned. With the default minimum of 4, "abc" is skipped.
		if (value.length() < _min_length)
			return null;
		// Walks backwards, so the response nearest before the request wins.
		for (int i = earlier.size() - 1; i >= 0; i--) {
			HttpTransaction source = earlier.get(i);
			HttpResponse response = source.getResponse();
			byte[] content = response == null ? null : response.getContentBytes();
			if (content == null)
				continue;
			// ISO-8859-1 maps every byte to one char, so decoding never fails and string indexes
			// equal byte offsets.
			String text = new String(content, StandardCharsets.ISO_8859_1);
			int at = text.indexOf(value);
			while (at >= 0) {
				String prefix = prefixBefore(text, at);
				if (prefix != null && namesField(prefix, field_name, equivalency)) {
					// The suffix is the one character after the value, or empty when the value
					// ends the content. For <input name="sid" value="abc">, the prefix is <input
					// name="sid" value=" and the suffix is '"'.
					String suffix = at + value.length() < text.length() ? text.substring(at + value.length(), at + value.length() + 1) : "";
					return new FieldAssignment(field_name, source, prefix, suffix);
				}
				// Steps one character at a time, so overlapping occurrences are also tried.
				at = at < text.length() ? text.indexOf(value, at + 1) : -1;
			}
		}
		return null;
	}

	/**
	 * The text before the value on its line, at most 40 characters, when it names something.
	 */
	private static String prefixBefore(String text, int at) {
		// The prefix starts at most 40 characters back, and after the last '\n' or '>' before the
		// value. For {"sid":"abc"}, at is 8 and the prefix is {"sid":".
		int start = Math.max(0, at - 40);
		int line = Math.max(text.lastIndexOf('\n', at - 1), text.lastIndexOf('>', at - 1));
		if (line >= start)
			start = line + 1;
		// Returns null when the value starts the window, so there is no text to name it.
		return at > start ? text.substring(start, at) : null;
	}

	/**
	 * Whether the text before a value names the field: the last name in it (a word within quotes,
	 * or before '=' or ':') is the field's name or an equivalent.
	 */
	private boolean namesField(String prefix, String field_name, FieldNameEquivalencyContext equivalency) {
		// Keeps the last match in the prefix. In <input name="sid" value=", "name" matches before
		// '=' and "sid" matches before " value=", so "sid" is compared with the field name.
		java.util.regex.Matcher m = NAME.matcher(prefix);
		String last = null;
		while (m.find())
			last = m.group(1);
		return last != null && equivalency.areEquivalent(last, field_name, _families);
	}

	private static final Pattern NAME = Pattern.compile("[\"']?([\\w.\\-\\[\\]]+)[\"']?\\s*(?:[=:]|\\s+value\\s*=)");
	private final String _name;
	private final Pattern _field_names;
	private final List<String> _families;
	private final int _min_length;
}

/*
 * Scans every Set-Cookie header of the response for a name=value pair whose name matches, keeps
 * the value of the last match, and stores it as ISO-8859-1 bytes in a user variable. A missing
 * response or an unset cookie raises ExtractorSourceNotFoundException and leaves the variable
 * unchanged.
 */
package com.dalvinia.net.http.extractor;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.webperfcenter.util.TextFactory;

/**
 * Stores the value of a cookie the response sets (Set-Cookie) in a variable. When several
 * headers set the cookie, the last one counts.
 */
public class CookieConstantExtractor extends HttpExtractor {

	private static final long serialVersionUID = 1L;

	public CookieConstantExtractor(String cookie_name, String variable_name) {
		_cookie_name = cookie_name;
		_variable_name = variable_name;
	}

	public String getCookieName() {
		return _cookie_name;
	}

	@Override
	public void extractData(HttpRequest request, HttpResponse response, UserState state, HttpTransaction txn)
		throws ExtractorSourceNotFoundException {
		String value = null;
		if (response != null) {
			HeaderSet headers = response.getHeaders();
			// The loop walks the Set-Cookie headers in order, so a later match overwrites an
			// earlier one.
			for (int i = headers.findHeaderByID(HeaderID.SET_COOKIE); i >= 0; i = headers.findHeaderByID(HeaderID.SET_COOKIE, i)) {
				String header = headers.getHeaderValue(i);
				int semi = header.indexOf(';');
				// Only the text before the first semicolon is the cookie pair, since attributes
				// follow it; for "sid=ab12; Path=/" the pair is "sid=ab12" and the value "ab12".
				String pair = semi < 0 ? header : header.substring(0, semi);
				int eq = pair.indexOf('=');
				// eq > 0 skips pairs with no name; names are compared after trimming and
				// case-sensitively, and a header "sid=" gives an empty value, which still counts
				// as set.
				if (eq > 0 && pair.substring(0, eq).trim().equals(_cookie_name))
					value = pair.substring(eq + 1).trim();
			}
		}
		if (value == null)
			throw new ExtractorSourceNotFoundException("cookie not set: " + _cookie_name);
		// ISO-8859-1 turns each char back into one byte.
		state.setVariable(_variable_name, value.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public Collection<String> getUserVariableNames() {
		return Collections.singletonList(_variable_name);
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("CookieConstantExtractor.description", _cookie_name, _variable_name);
	}

	private final String _cookie_name;
	private final String _variable_name;
}

/*
 * After a transaction, reads the response's Set-Cookie headers and stores the named cookie's value
 * in the named user variable as ISO-8859-1 bytes. A transaction without a response leaves the
 * state unchanged.
 */
package com.dalvinia.net.http.processor;

import java.nio.charset.StandardCharsets;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.webperfcenter.util.TextFactory;

/**
 * Keeps the value of a cookie the response sets in a user variable, so that later requests send
 * the value the server gave this virtual user.
 */
public class CookieProcessor extends TransactionProcessor {

	private static final long serialVersionUID = 1L;

	public CookieProcessor(String cookie_name, String variable_name) {
		_cookie_name = cookie_name;
		_variable_name = variable_name;
	}

	public String getCookieName() {
		return _cookie_name;
	}

	public String getVariableName() {
		return _variable_name;
	}

	@Override
	public void process(HttpTransaction txn, UserState state) {
		HttpResponse response = txn.getResponse();
		if (response == null)
			return;
		HeaderSet headers = response.getHeaders();
		for (int i = headers.findHeaderByID(HeaderID.SET_COOKIE); i >= 0; i = headers.findHeaderByID(HeaderID.SET_COOKIE, i)) {
			String value = headers.getHeaderValue(i);
			int semi = value.indexOf(';');
			// Only the name=value before the first ";" is read, so attributes such as Path are
			// ignored. "id=a=b" gives the value "a=b".
			String pair = semi < 0 ? value : value.substring(0, semi);
			int eq = pair.indexOf('=');
			// Names compare exactly after trimming, and eq > 0 skips a header with an empty name.
			// When several headers set the cookie, each overwrites the variable, so the last one
			// read wins.
			if (eq > 0 && pair.substring(0, eq).trim().equals(_cookie_name))
				state.setVariable(_variable_name, pair.substring(eq + 1).trim().getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("CookieProcessor.description", _cookie_name, _variable_name);
	}

	private final String _cookie_name;
	private final String _variable_name;
}

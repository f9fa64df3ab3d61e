/*
 * Behaves exactly as the constant variant when extracting; only the description differs, read from
 * its own label key with the same cookie and variable arguments.
 */
package com.dalvinia.net.http.extractor;

import com.webperfcenter.util.TextFactory;

/**
 * Stores a cookie the response sets in the variable that a dataset field is replayed from.
 */
public class CookieDatasetExtractor extends CookieConstantExtractor {

	private static final long serialVersionUID = 1L;

	public CookieDatasetExtractor(String cookie_name, String variable_name) {
		super(cookie_name, variable_name);
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("CookieDatasetExtractor.description", getCookieName(), getVariableName());
	}
}

/*
 * Compares the content length of the response with three limits, each skipped when negative, and
 * returns the first failure it finds.
 */
package com.dalvinia.net.http.validator;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.webperfcenter.util.TextFactory;

/**
 * Checks the size of the response content (bytes, after content decoding) against a minimum,
 * a maximum and an exact size. A limit of -1 is not checked.
 */
public class SizeValidator extends HttpValidator {

	private static final long serialVersionUID = 1L;

	/**
	 * The exact size starts at -1, so only the minimum and maximum are checked until setEqualSize
	 * is called.
	 */
	public SizeValidator(int min, int max) {
		_min = min;
		_max = max;
	}

	public int getMinSize() {
		return _min;
	}

	public void setMinSize(int min) {
		_min = min;
	}

	public int getMaxSize() {
		return _max;
	}

	public void setMaxSize(int max) {
		_max = max;
	}

	public int getEqualSize() {
		return _equal;
	}

	public void setEqualSize(int equal) {
		_equal = equal;
	}

	@Override
	public String validate(HttpRequest request, HttpResponse response, UserState state) {
		// A missing response counts as size 0.
		int size = response == null ? 0 : response.getContentLength();
		// Checked in the order exact, minimum, maximum, and the first failure is reported: with
		// min 100, max 500 and size 600 the result is "too_large".
		if (_equal >= 0 && size != _equal)
			return TextFactory.getText("SizeValidator.not_equal", size, _equal);
		if (_min >= 0 && size < _min)
			return TextFactory.getText("SizeValidator.too_small", size, _min);
		if (_max >= 0 && size > _max)
			return TextFactory.getText("SizeValidator.too_large", size, _max);
		return null;
	}

	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("SizeValidator.description", _min, _max, _equal);
	}

	private int _min;
	private int _max;
	private int _equal = -1;
}

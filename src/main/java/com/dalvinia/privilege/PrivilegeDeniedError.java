/*
 * Builds all four texts of a DetailedError from localized keys: the title alone, the description
 * in the message and reason, and the description with the numeric code in the long message; the
 * last argument is null.
 */
package com.dalvinia.privilege;

import com.dalvinia.util.DetailedError;
import com.webperfcenter.util.TextFactory;

/** The error shown when the licences in force don't grant what was asked. */
public class PrivilegeDeniedError extends DetailedError {

	private static final long serialVersionUID = 1L;

	public PrivilegeDeniedError(int code, String privilege_description) {
		super(TextFactory.getText("PrivilegeDeniedError.title"),
			TextFactory.getText("PrivilegeDeniedError.message", privilege_description),
			TextFactory.getText("PrivilegeDeniedError.long_message", privilege_description, Integer.valueOf(code)),
			TextFactory.getText("PrivilegeDeniedError.reason", privilege_description), null);
	}
}

/*
 * Lists the support levels in declaration order, weakest first, and looks up each one's display
 * text under "SupportForm." plus its name.
 */
package com.dalvinia.privilege;

import com.webperfcenter.util.TextFactory;

/** The kinds of support a licence comes with, weakest first. */
public enum SupportForm {
	DEMO,
	COMMUNITY,
	BASIC,
	PREMIUM;

	public static String getDisplayName(SupportForm form) {
		return TextFactory.getText("SupportForm." + form.name());
	}
}

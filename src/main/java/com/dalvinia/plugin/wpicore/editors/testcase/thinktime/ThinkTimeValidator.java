/*
 * Checks think-time text for both the dialog and the cell editor. Text is accepted only if it is
 * non-empty and parses to a duration of zero or more; otherwise the localized invalid-think-time
 * message is returned.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.thinktime;

import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ICellEditorValidator;

class ThinkTimeValidator implements IInputValidator, ICellEditorValidator {
	@Override
	public String isValid(Object value) {
		// A null value reaches str.length(), and the resulting NullPointerException is caught
		// below, so null is also reported as invalid.
		return isValid(value != null ? value.toString() : null);
	}

	@Override
	public String isValid(String str) {
		try {
			if (str.length() > 0) {
				long thinktime = ThinkTimeEditingSupport.parseThinkTime(str);
				if (thinktime >= 0) {
					return null;
				}
			}
		} catch (RuntimeException e) {
			// Unparsable --> invalid think-time entry
		}

		// This message is reached by empty text, negative durations and any parse exception.
		return TextFactory.getText("ThinkTimeEditingSupport.invalid_tt");
	}
}

// Stand-in for the GFace date picker (com.gface.date, not served by a registry): only the members this plug-in calls.
package com.gface.date;

import java.util.EventObject;

/**
 * A date or time was picked in the source, a DatePicker or an HourSelectionCombo.
 */
public class DateSelectedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public DateSelectedEvent(Object source) {
		super(source);
	}
}

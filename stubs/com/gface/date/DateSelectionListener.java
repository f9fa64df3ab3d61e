// Stand-in for the GFace date picker (com.gface.date, not served by a registry): only the members this plug-in calls.
package com.gface.date;

/**
 * Told when the user picks a date or a time.
 */
public interface DateSelectionListener {

	public void dateSelected(DateSelectedEvent e);
}

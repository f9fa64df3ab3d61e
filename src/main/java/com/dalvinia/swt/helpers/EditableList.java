/*
 * Edits a set of strings as a one-column table in which each row shows its item's text and new
 * rows start as empty strings. An edit takes the old string out of the set and adds the new text,
 * unless that text is blank and blank fields are not kept. Sets that are not sorted are shown in
 * sorted order.
 */
package com.dalvinia.swt.helpers;

import java.util.Arrays;
import java.util.Set;
import java.util.SortedSet;

public class EditableList extends SetEditorTable {		
	public EditableList (Set items) {
		super (items);
	}
	
	public boolean addItem (String item) {
		return getItems ().add (item);
	}
	
	// implements TableManagerListener
	@Override
	public Object[] getElements() {
		Object[] result = super.getElements ();
		// A SortedSet already yields its items in order; any other set is sorted here, so its
		// items must be mutually comparable.
		if (!(getItems () instanceof SortedSet))
			Arrays.sort (result);
		return result;
	}

	@Override
	protected Object createNewRowElement () {
		return "";
	}
	
	@Override
	public String getText(Object item, int columnIndex) {
		return item.toString();
	}
	
	@Override
	// implements TableManagerListener
	public void textModified (Object item, int rowIndex, int columnIndex, String newText) {
		getItems ().remove (item);
		// Blank text drops the row unless blank fields are kept; a failed add also drops it. For
		// example, editing "a" to "b" when "b" is already in the set removes "a" and leaves a
		// single "b" row.
		boolean keep = _keep_blank_fields || (newText.length () > 0);
		if (keep)
			keep &= addItem (newText);
		if (keep)
			_table_manager.replaceItem (item, newText);
		else
			_table_manager.removeItem (item);
	}
	
	@Override
	public void setItems (Set s) {
		super.setItems (s);
	}
}

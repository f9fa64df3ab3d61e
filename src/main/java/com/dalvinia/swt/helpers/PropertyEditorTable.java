/*
 * Edits a map as a two-column key/value table whose rows are the entries of the map's own entry
 * set. New rows and key renames go through createEntry, which puts the key into the map and then
 * finds its live entry by scanning that set. Value edits write straight through the entry. A row
 * whose key and value are both empty is dropped unless blank fields are kept.
 */
package com.dalvinia.swt.helpers;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.eclipse.core.runtime.Assert;

public class PropertyEditorTable extends SetEditorTable {
	
	/**
	 * Create a new editor table linked to the entry set of the given map.
	 * Once created, no modifications are allowed on the map other than
	 * through the editor table.
	 * @param elements
	 */
	public PropertyEditorTable (Map elements) {
		super (elements.entrySet ());
		_properties = elements;
	}
	
	@Override
	public String getText(Object item, int columnIndex) {
		Map.Entry me = (Map.Entry) item;
		switch (columnIndex) {
		case COLUMN_KEY:
			return me.getKey ().toString ();
		case COLUMN_VALUE:
			return me.getValue ().toString ();
		default:
			return null;
		}
	}
	
	/**
	 * Relies on getItems() being the entry set of the map; otherwise no entry is found and
	 * NoSuchElementException is thrown. If the key already exists, only its table row is removed
	 * here, since put reuses the same map key.
	 */
	private Map.Entry createEntry (String key, String value) {
		if (_properties.containsKey (key)) {
			for (Iterator i = getItems ().iterator (); i.hasNext ();) {
				Map.Entry me = (Map.Entry) i.next ();
				if (me.getKey ().equals (key)) {
					_table_manager.removeItem (me);
					break;
				}
			}
		}
		// For a key that already exists, put overwrites its value. Renaming a row to an existing
		// key therefore gives that key the renamed row's value.
		_properties.put (key, value);
		for (Iterator i = getItems ().iterator (); i.hasNext ();) {
			Map.Entry me = (Map.Entry) i.next ();
			if (me.getKey ().equals (key))
				return me;
		}
		// you only get here when assumptions are broken, otherwise the above loop
		// should return successfully
		throw new NoSuchElementException ();
	}
	
	protected void changedValue (Map.Entry entry, String new_value) {
		entry.setValue (new_value);
	}
	
	@Override
	protected Object createNewRowElement () {
		return createEntry ("", "");
	}
	
	@Override
	// implements TableManagerListener
	public void textModified (Object item, int rowIndex, int columnIndex, String newText) {
		Map.Entry entry = (Map.Entry) item;
		switch (columnIndex) {
			case COLUMN_KEY:
				if (entry.getKey ().equals (newText))
					return;
				// The value is read before createEntry, which may replace entries. For example,
				// renaming a=1 to b puts b=1, the row is swapped, and removing the old entry
				// deletes a.
				String value = entry.getValue ().toString ();
				Map.Entry newentry = createEntry (newText, value);
				_table_manager.replaceItem (entry, newentry);
				getItems ().remove (entry);
				entry = newentry;
				break;
			case COLUMN_VALUE:
				changedValue (entry, newText);
				break;
		}
		// This check assumes that keys and values are Strings.
		if (!_keep_blank_fields && (((String) entry.getKey ()).length () == 0) && (((String) entry.getValue ()).length () == 0)) {
			_table_manager.removeItem (entry);
			getItems ().remove (entry);
		}
	}
	
	/**
	 * Passing the same map does nothing. A different map rebinds the rows to its entry set, and
	 * setItems refreshes the table.
	 */
	public void setProperties (Map props) {
		Assert.isNotNull (props);
		if (props == _properties)
			return;
		_properties = props;
		setItems (props.entrySet ());
	}
	
	private Map _properties;
	
	public static final int COLUMN_KEY = 0;
	public static final int COLUMN_VALUE = 1;
	
}

/*
 * Pairs a combo's item strings with its initial selection; the array is kept by reference, not
 * copied.
 */
package com.dalvinia.swt;

public class ComboData {
	
	private String[] _items;
	private String _initialSelection;
	
	public ComboData(String[] items, String selection) {
		this._items = items;
		this._initialSelection = selection;
	}
	
	public String[] getItems() {
		return _items;
	}
	
	public String getSelection() {
		return _initialSelection;
	}
}

// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize;

/**
 * The free-text filter of a customization: a row stays when the text of one of its shown columns
 * contains a match of it. Empty means no filter.
 */
public class FilterData {

	public String getFilterText() {
		return _filter_text;
	}

	public void setFilterText(String filter_text) {
		_filter_text = filter_text == null ? "" : filter_text;
	}

	private String _filter_text = "";
}

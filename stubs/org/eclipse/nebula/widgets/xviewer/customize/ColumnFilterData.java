// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The per-column filters of a customization: column id to the text its cells must contain a match
 * of.
 */
public class ColumnFilterData {

	/**
	 * The column's filter, or null when it has none.
	 */
	public String getFilterText(String col_id) {
		return _filters.get(col_id);
	}

	public void setFilterText(String col_id, String filter_text) {
		_filters.put(col_id, filter_text);
	}

	public void removeFilterText(String col_id) {
		_filters.remove(col_id);
	}

	public Set<String> getColIds() {
		return _filters.keySet();
	}

	public void clear() {
		_filters.clear();
	}

	private final Map<String, String> _filters = new LinkedHashMap<String, String>();
}

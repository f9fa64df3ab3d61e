// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the columns a customization sorts by, first key first.
 */
public class SortingData {

	public List<String> getSortingIds() {
		return _sorting_ids;
	}

	/**
	 * Adds the column as the last sort key; a column already sorted keeps its place.
	 */
	public void addSortingName(String id) {
		if (!_sorting_ids.contains(id)) {
			_sorting_ids.add(id);
		}
	}

	public void removeSortingName(String id) {
		_sorting_ids.remove(id);
	}

	public void clear() {
		_sorting_ids.clear();
	}

	private final List<String> _sorting_ids = new ArrayList<String>();
}

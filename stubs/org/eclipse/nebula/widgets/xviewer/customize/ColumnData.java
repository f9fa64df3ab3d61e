// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;

/**
 * The columns of a customization in display order, shown and hidden ones alike.
 */
public class ColumnData {

	public List<XViewerColumn> getColumns() {
		return _columns;
	}

	public void setColumns(List<XViewerColumn> columns) {
		_columns.clear();
		_columns.addAll(columns);
	}

	/**
	 * The column with this id, or null.
	 */
	public XViewerColumn getXColumn(String id) {
		for (XViewerColumn column : _columns) {
			if (column.getId().equals(id)) {
				return column;
			}
		}
		return null;
	}

	private final List<XViewerColumn> _columns = new ArrayList<XViewerColumn>();
}

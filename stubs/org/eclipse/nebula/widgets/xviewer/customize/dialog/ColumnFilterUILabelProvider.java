// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels the column filter rows: the column's name and its filter text.
 */
class ColumnFilterUILabelProvider extends XViewerLabelProvider {

	ColumnFilterUILabelProvider(XViewer viewer) {
		super(viewer);
	}

	@Override
	public Image getColumnImage(Object element, XViewerColumn xCol, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, XViewerColumn xCol, int columnIndex) {
		FilterData data = (FilterData) element;
		if (xCol.equals(ColumnFilterCustomUISection.COLUMN_NAME)) {
			return data.getName();
		}
		if (xCol.equals(ColumnFilterCustomUISection.COLUMN_FILTER_VALUE)) {
			return data.getFilterText();
		}
		return null;
	}

	/**
	 * An update of the filter value column re-labels the row.
	 */
	@Override
	public boolean isLabelProperty(Object element, String property) {
		return property.equals(ColumnFilterCustomUISection.COLUMN_FILTER_VALUE.getId());
	}
}

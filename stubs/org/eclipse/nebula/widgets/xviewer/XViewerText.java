// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer;

import java.util.HashMap;
import java.util.Map;

/**
 * The viewer library's own user texts. A key with no text is shown as the key itself.
 */
public final class XViewerText {

	/**
	 * Texts come from this fixed English table whatever the locale, whereas the library looks them
	 * up in a resource bundle.
	 */
	private static final Map<String, String> TEXTS = new HashMap<String, String>();
	static {
		TEXTS.put("ColumnFilterCustomUISection.column.Name", "Name");
		TEXTS.put("ColumnFilterCustomUISection.column.Name.description", "Column name");
		TEXTS.put("ColumnFilterCustomUISection.column.Filter_Value", "Filter Value");
		TEXTS.put("ColumnFilterCustomUISection.column.Filter_Value.description", "Regular expression the column's text must contain");
		TEXTS.put("ColumnFilterCustomUISection.section.name", "Column Filters");
		TEXTS.put("FilterCustomUISection.prompt", "Filter:");
		TEXTS.put("FilterCustomUISection.section.name", "Filter");
		TEXTS.put("SortCustomUISection.column.name", "Name");
		TEXTS.put("SortCustomUISection.column.name.description", "Column name");
		TEXTS.put("SortCustomUISection.column.sort", "Sort");
		TEXTS.put("SortCustomUISection.column.sort.description", "Whether the rows sort by this column");
		TEXTS.put("SortCustomUISection.column.order", "Order");
		TEXTS.put("SortCustomUISection.column.order.description", "Ascending or descending");
		TEXTS.put("SortCustomUISection.section.name", "Sorting");
		TEXTS.put("ColumnsCustomUISection.section.name", "Columns");
		TEXTS.put("sort.true", "Yes");
		TEXTS.put("sort.false", "No");
		TEXTS.put("order.asc", "Ascending");
		TEXTS.put("order.desc", "Descending");
		TEXTS.put("XViewerCustomizeDialog.title", "Customize Table");
		TEXTS.put("XViewerCustomizeDialog.save", "Save As...");
		TEXTS.put("XViewerCustomizeDialog.save.prompt", "Name of the customization:");
		TEXTS.put("XViewerCustomizeDialog.delete", "Delete");
		TEXTS.put("XViewerCustomizeDialog.default", "Set As Default");
		TEXTS.put("XViewerCustomizeDialog.customizations", "Saved customizations:");
		TEXTS.put("XViewerCustomMenu.properties", "Table Properties...");
		TEXTS.put("XViewerCustomMenu.filterByColumn", "Filter by Column...");
		TEXTS.put("XViewerCustomMenu.filterByColumn.prompt", "Show rows whose \"{0}\" contains:");
		TEXTS.put("XViewerCustomMenu.clearAllFilters", "Clear All Filters");
		TEXTS.put("XViewerCustomMenu.clearAllSorting", "Clear All Sorting");
		TEXTS.put("XViewerFactory.default.name", "- Default -");
	}

	private XViewerText() {
	}

	public static String get(String key) {
		String text = TEXTS.get(key);
		return text != null ? text : key;
	}
}

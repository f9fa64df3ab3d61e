// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.IXViewerCustomizations;
import org.eclipse.nebula.widgets.xviewer.customize.XViewerCustomMenu;

/**
 * Base factory: holds the registered columns of one namespace and builds the default
 * customization from them (every registered column, in order, sorted by nothing).
 */
public abstract class XViewerFactory implements IXViewerFactory {

	public XViewerFactory(String namespace) {
		_namespace = namespace;
	}

	public void registerColumns(XViewerColumn... columns) {
		for (XViewerColumn column : columns) {
			_columns.add(column);
		}
	}

	@Override
	public String getNamespace() {
		return _namespace;
	}

	@Override
	public XViewerColumn getDefaultXViewerColumn(String id) {
		for (XViewerColumn column : _columns) {
			if (column.getId().equals(id)) {
				return column;
			}
		}
		return null;
	}

	/**
	 * A new customization holding copies of the registered columns, so that changing it leaves
	 * the registered columns as they are. Each has a guid of its own, so customizations made
	 * from it are saved apart.
	 */
	@Override
	public CustomizeData getDefaultTableCustomizeData() {
		CustomizeData data = createCustomizeData();
		data.setName(XViewerText.get("XViewerFactory.default.name"));
		data.setNameSpace(_namespace);
		List<XViewerColumn> columns = new ArrayList<XViewerColumn>();
		for (XViewerColumn column : _columns) {
			columns.add(column.copy());
		}
		data.getColumnData().setColumns(columns);
		return data;
	}

	@Override
	public CustomizeData createCustomizeData() {
		return new CustomizeData();
	}

	@Override
	public IXViewerCustomizations getXViewerCustomizations() {
		return null;
	}

	@Override
	public XViewerCustomMenu getXViewerCustomMenu() {
		return new XViewerCustomMenu();
	}

	/*
	 * Whether the original's extra table parts (header bar, filter and search fields, loaded
	 * status line) and its administrator functions are offered. Factories answer them; the
	 * stand-in viewer builds none of those parts.
	 */

	public boolean isAdmin() {
		return false;
	}

	public boolean isHeaderBarAvailable() {
		return false;
	}

	public boolean isFilterUiAvailable() {
		return false;
	}

	public boolean isSearchUiAvailable() {
		return false;
	}

	public boolean isLoadedStatusLabelAvailable() {
		return false;
	}

	private final String _namespace;
	private final List<XViewerColumn> _columns = new ArrayList<XViewerColumn>();
}

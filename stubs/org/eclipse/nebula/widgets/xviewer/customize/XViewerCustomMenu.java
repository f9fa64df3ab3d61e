// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize;

import java.text.MessageFormat;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerText;

/**
 * The context menu of an XViewer: table properties (the customize dialog), a filter on the
 * column right-clicked in, and clearing all filters or all sorting. Subclasses add their own
 * actions in setupActions and lay the menu out in setupMenuForTable.
 */
public class XViewerCustomMenu {

	public XViewerCustomMenu() {
	}

	public void init(XViewer viewer) {
		xViewer = viewer;
		setupActions();
		setupMenuForTable();
	}

	protected void setupMenuForTable() {
		// Only these four actions are added, unlike the library's menu, which also offers entries
		// such as a table report and filtering by a cell's value.
		MenuManager mm = xViewer.getMenuManager();
		mm.add(tableProperties);
		mm.add(new Separator());
		mm.add(filterByColumn);
		mm.add(clearAllFilters);
		mm.add(clearAllSorting);
	}

	protected void setupActions() {
		tableProperties = new Action(XViewerText.get("XViewerCustomMenu.properties")) {
			public void run() {
				xViewer.getCustomizeMgr().handleTableCustomization();
			}
		};
		filterByColumn = new Action(XViewerText.get("XViewerCustomMenu.filterByColumn")) {
			public void run() {
				XViewerColumn xCol = xViewer.getMenuColumn();
				if (xCol == null) {
					return;
				}
				ColumnFilterData filters = xViewer.getCustomizeMgr().getColumnFilterData();
				String current = filters.getFilterText(xCol.getId());
				InputDialog dialog = new InputDialog(xViewer.getTree().getShell(), getText(),
						MessageFormat.format(XViewerText.get("XViewerCustomMenu.filterByColumn.prompt"), xCol.getName()),
						current == null ? "" : current, null);
				if (dialog.open() != Window.OK) {
					return;
				}
				if (dialog.getValue().length() == 0) {
					filters.removeFilterText(xCol.getId());
				}
				else {
					filters.setFilterText(xCol.getId(), dialog.getValue());
				}
				xViewer.updateFromCustomization();
			}
		};
		clearAllFilters = new Action(XViewerText.get("XViewerCustomMenu.clearAllFilters")) {
			public void run() {
				CustomizeData data = xViewer.getCustomizeMgr().getCurrentCustomization();
				data.getFilterData().setFilterText("");
				data.getColumnFilterData().clear();
				xViewer.updateFromCustomization();
			}
		};
		clearAllSorting = new Action(XViewerText.get("XViewerCustomMenu.clearAllSorting")) {
			public void run() {
				xViewer.getCustomizeMgr().getCurrentCustomization().getSortingData().clear();
				xViewer.updateFromCustomization();
			}
		};
	}

	protected XViewer xViewer;
	protected Action tableProperties;
	protected Action filterByColumn;
	protected Action clearAllFilters;
	protected Action clearAllSorting;
}

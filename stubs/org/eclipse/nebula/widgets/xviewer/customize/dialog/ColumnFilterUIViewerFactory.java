// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import org.eclipse.nebula.widgets.xviewer.XViewerFactory;
import org.eclipse.nebula.widgets.xviewer.customize.XViewerCustomMenu;

/**
 * Columns of the column filter section's table; it keeps no customizations and has no menu.
 */
class ColumnFilterUIViewerFactory extends XViewerFactory {

	ColumnFilterUIViewerFactory() {
		super("ColumnFilterUI");
		registerColumns(ColumnFilterCustomUISection.COLUMNS);
	}

	@Override
	public XViewerCustomMenu getXViewerCustomMenu() {
		return null;
	}
}

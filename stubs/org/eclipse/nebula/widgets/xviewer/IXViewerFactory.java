// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer;

import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.IXViewerCustomizations;
import org.eclipse.nebula.widgets.xviewer.customize.XViewerCustomMenu;

/**
 * Supplies an XViewer with its columns, its default customization and where customizations are
 * stored.
 */
public interface IXViewerFactory {

	public String getNamespace();

	/**
	 * The column registered under this id, or null.
	 */
	public XViewerColumn getDefaultXViewerColumn(String id);

	public CustomizeData getDefaultTableCustomizeData();

	public CustomizeData createCustomizeData();

	/**
	 * Where saved customizations live, or null when this viewer keeps none.
	 */
	public IXViewerCustomizations getXViewerCustomizations();

	/**
	 * The viewer's context menu, or null for none.
	 */
	public XViewerCustomMenu getXViewerCustomMenu();
}

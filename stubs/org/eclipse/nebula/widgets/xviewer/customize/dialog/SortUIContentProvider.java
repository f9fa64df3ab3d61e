// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

/**
 * Shows the SortData rows of the sort section.
 */
class SortUIContentProvider extends ListContentProvider {
}

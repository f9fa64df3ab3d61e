// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Shows the rows of a list input as a flat tree.
 */
class ListContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object input) {
		return input instanceof List ? ((List<?>) input).toArray() : new Object[0];
	}

	public Object[] getChildren(Object parent) {
		return new Object[0];
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		return false;
	}
}

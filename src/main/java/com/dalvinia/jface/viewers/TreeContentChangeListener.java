/*
 * Callbacks a tree content provider sends for each node it adds, removes or changes, naming the
 * viewer and the provider.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.Viewer;

/**
 * Told by a tree content provider of the nodes it added, removed or changed in its viewer.
 */
public interface TreeContentChangeListener {
	void treeNodeAdded(Viewer viewer, TreeContentChangeProvider provider, Object parent, Object child);

	void treeNodeRemoved(Viewer viewer, TreeContentChangeProvider provider, Object parent, Object child);

	void treeNodeChanged(Viewer viewer, TreeContentChangeProvider provider, Object node);
}

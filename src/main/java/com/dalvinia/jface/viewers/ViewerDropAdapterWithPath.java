/*
 * Records the tree path of the item under the cursor on every drag event before the JFace adapter
 * handles it. Subclasses can then tell apart places where the same element appears more than once.
 */
package com.dalvinia.jface.viewers;

import java.util.LinkedList;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A drop adapter for a tree viewer that also knows the tree path of the item under the cursor, for models where
 * one element stands at several places of the tree.
 */
public abstract class ViewerDropAdapterWithPath extends ViewerDropAdapter {
	/**
	 * Set before each super call, so validateDrop and performDrop, called from dragOver and drop,
	 * see the current path.
	 */
	private TreePath _target_path;

	protected ViewerDropAdapterWithPath(TreeViewer viewer) {
		super(viewer);
	}

	@Override
	public void dragEnter(DropTargetEvent event) {
		_target_path = pathOf(event);
		super.dragEnter(event);
	}

	@Override
	public void dragOver(DropTargetEvent event) {
		_target_path = pathOf(event);
		super.dragOver(event);
	}

	@Override
	public void dragOperationChanged(DropTargetEvent event) {
		_target_path = pathOf(event);
		super.dragOperationChanged(event);
	}

	@Override
	public void drop(DropTargetEvent event) {
		_target_path = pathOf(event);
		super.drop(event);
	}

	/**
	 * The tree path of the item under the cursor, null over empty space.
	 */
	protected TreePath getCurrentTargetPath() {
		return _target_path;
	}

	private static TreePath pathOf(DropTargetEvent event) {
		// Over empty space or a non-tree item, the path is null.
		if (!(event.item instanceof TreeItem))
			return null;
		LinkedList<Object> segments = new LinkedList<>();
		// Walks up the parent items, adding each at the front, so the path runs from the root; C
		// under B under A gives A, B, C.
		for (TreeItem item = (TreeItem) event.item; item != null; item = item.getParentItem())
			segments.addFirst(item.getData());
		return new TreePath(segments.toArray());
	}
}

package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.jface.viewers.TreeContentChangeListener;
import com.dalvinia.jface.viewers.TreeContentChangeProvider;
import com.dalvinia.jface.viewers.TypedContentProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.ClassSet;

import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provides the UrlGroup tree content to a viewer and updates the viewer when
 * groups or transactions are added and removed.
 */
class UrlGroupContentProvider implements ITreeContentProvider,
		TypedContentProvider, UrlGroupListener, TreeContentChangeProvider {

	// ====== UrlGroupListener ======

	@Override
	public void transactionAdded(UrlMatchGroup parent, HttpTransaction txn) {
		// Cause the parent to update
		transactionCollectionChanged(parent);
	}

	@Override
	public void transactionRemoved(UrlMatchGroup parent, HttpTransaction txn) {
		// Cause the parent to update
		transactionCollectionChanged(parent);
	}

	/**
	 * Only groups already in the cache are refreshed. The entry is dropped first so the next read
	 * recomputes it. When no cache is set, or after dispose, this does nothing.
	 */
	private void transactionCollectionChanged(UrlMatchGroup group) {
		// If the group is not in the cache, there is nothing to update
		if (_group_cache == null || !_group_cache.containsKey(group))
			return;

		// Drop the cached entry for the group
		_group_cache.remove(group);

		// Update the viewer for the given parent
		// NOTE: we pass 'null' for the properties!  By specifying null, the
		// whole item + all keyed labels are updated.
		if (_viewer instanceof StructuredViewer) {
			StructuredViewer strucviewer = (StructuredViewer)_viewer;
			// A null property list updates the whole item, not just the keyed labels.
			strucviewer.update(group, null);
			for (TreeContentChangeListener listener : _listeners)
				listener.treeNodeChanged(strucviewer, this, group);
		} else {
			// Viewers that are not structured cannot update one element, so they are fully
			// refreshed.
			_viewer.refresh();
		}
	}

	@Override
	public void groupRemoved(UrlGroup child) {
		// Cause the tree to clear its item
		if (_viewer instanceof AbstractTreeViewer) {
			AbstractTreeViewer viewer = (AbstractTreeViewer)_viewer;
			UrlGroup parent = child.getParent();
			// The viewer is changed before tree listeners are told, so they see the item already
			// removed.
			viewer.remove(parent, new Object[] { child });
			for (TreeContentChangeListener listener : _listeners)
				listener.treeNodeRemoved(viewer, this, parent, child);
		} else {
			_viewer.refresh();
		}
	}

	@Override
	public void groupAdded(UrlGroup child) {
		if (_viewer instanceof AbstractTreeViewer) {
			AbstractTreeViewer viewer = (AbstractTreeViewer)_viewer;
			UrlGroup parent = child.getParent();
			// The parent is taken from the child, so the parent must already be in the viewer for
			// the new item to appear under it.
			viewer.add(parent, child);
			for (TreeContentChangeListener listener : _listeners)
		        listener.treeNodeAdded(viewer, this, parent, child);
		} else {
			_viewer.refresh();
		}
	}


	// ====== ContentProvider =====


	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The provider detaches from the old root before attaching to the new one, so the old tree
		// stops sending events. Cached entries belong to the old input and are cleared.
		if (oldInput instanceof UrlRootGroup)
			((UrlRootGroup)oldInput).removeGroupListener(this);
		if (_group_cache != null)
			_group_cache.clear();
		_viewer = viewer;
		if (newInput instanceof UrlRootGroup)
			((UrlRootGroup)newInput).addGroupListener(this);
	}

	@Override
	public void dispose() {
		_viewer = null;
		_group_cache = null;
	}

	// ==== ITreeContentProvider

	@Override
	public Object getParent(Object element) {
		// Return null if not a UrlGroup
		if (!(element instanceof UrlGroup))
			return null;
		return ((UrlGroup)element).getParent();
	}

	@Override
	public boolean hasChildren(Object element) {
		// Return false if not a UrlGroup
		if (!(element instanceof UrlGroup))
			return false;
		return ((UrlGroup)element).hasChildren();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Return null if not a UrlGroup
		if (!(parentElement instanceof UrlGroup))
			return null;
		// This returns a snapshot array; later changes reach the viewer only through the group
		// events.
		return ((UrlGroup)parentElement).getChildren().toArray();
	}

	/**
	 * The input is itself a group, and its children are the top-level rows.
	 */
	@Override
	public Object[] getElements(Object input) {
		// Return the children
		return getChildren(input);
	}


	// ==== TypedContentProvider ====

	/**
	 * Returns a container indicating that the children are of type
	 * <i>UrlGroup</i>.
	 */
	@Override
	public ClassSet<?> getElementTypes() {
		return ClassSet.just(UrlGroup.class);
	}


	// ==== TreeContentChangeProvider

	@Override
	public void addTreeElementListener(TreeContentChangeListener listener) {
		Assert.isNotNull(listener);
		// Null listeners are rejected here, so the event loops never call a null entry.
		_listeners = ArrayUtils.addTo(_listeners, listener);
	}
	@Override
	public void removeTreeElementListener(TreeContentChangeListener listener) {
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
	}

	/** A package-visible method to set the group cache */
	void setGroupCache(Map<?, ?> cache) {
		// The map is used by reference; this provider removes a group's entry whenever that
		// group's transactions change.
		_group_cache = cache;
	}

	// ==== Private data members ====

	private Viewer _viewer = null;

	/**
	 * The cache of values for each displayed group; entries are dropped when
	 * the group's transactions change
	 */
	private Map<?, ?> _group_cache = null;

	/** Listeners to tree content changes */
	private TreeContentChangeListener[] _listeners = new TreeContentChangeListener[0];

}

/*
 * Shares one tree listener per viewer among all columns that registered a PropertyChangeSupplier.
 * On each expand or collapse, the listener asks every supplier which label properties change for
 * the element. It merges their answers and, once the item has switched state, updates the element
 * for just those properties. Label providers read the new state through isRowExpanded.
 */
package com.dalvinia.jface.viewers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Relabels the cells of a tree element when it expands or collapses, for the label properties that depend on that
 * state. Each column registers the properties it needs with registerExpansionProperty; the label providers then
 * read the row's state with isRowExpanded.
 */
public class TreeViewerExpansionUpdateHandler implements ITreeViewerListener {
	/**
	 * Says whether an element's label changes when it expands or collapses.
	 */
	public interface ElementExpansionListener {
		/**
		 * True when the element's label differs between the expanded and collapsed state given.
		 */
		boolean isPropertyChanged(Object element, boolean expanded);
	}

	/**
	 * Gives the label properties of an element that change when it expands or collapses.
	 */
	public interface PropertyChangeSupplier {
		/**
		 * Returns null or an empty array when nothing changes for the element.
		 */
		String[] getChangedProperties(Object element, boolean expanded);
	}

	/** The same property for every element. */
	public static class FixedPropertyChangeSupplier implements PropertyChangeSupplier {
		private final String[] _properties;

		public FixedPropertyChangeSupplier(String property) {
			// The one-element array is built once and returned on every call.
			_properties = new String[] { property };
		}

		@Override
		public String[] getChangedProperties(Object element, boolean expanded) {
			return _properties;
		}
	}

	/** The property, for the elements the listener says change. */
	public static class PropertyChangeTester implements PropertyChangeSupplier {
		private final ElementExpansionListener _listener;
		private final String[] _properties;

		public PropertyChangeTester(ElementExpansionListener listener, String property) {
			_listener = listener;
			_properties = new String[] { property };
		}

		@Override
		public String[] getChangedProperties(Object element, boolean expanded) {
			// null means this element needs no relabel.
			return _listener.isPropertyChanged(element, expanded) ? _properties : null;
		}
	}

	/**
	 * The viewer data key that holds the viewer's single handler.
	 */
	private static final String DATA_KEY = TreeViewerExpansionUpdateHandler.class.getName();

	private final AbstractTreeViewer _viewer;
	/**
	 * Kept in registration order; the same supplier may appear more than once.
	 */
	private final List<PropertyChangeSupplier> _suppliers = new ArrayList<>();

	private TreeViewerExpansionUpdateHandler(AbstractTreeViewer viewer) {
		_viewer = viewer;
	}

	public static void registerExpansionProperty(AbstractTreeViewer viewer, PropertyChangeSupplier supplier) {
		// The first registration creates the handler, stores it on the viewer and attaches it as a
		// tree listener; later ones reuse it.
		TreeViewerExpansionUpdateHandler handler = (TreeViewerExpansionUpdateHandler) viewer.getData(DATA_KEY);
		if (handler == null) {
			handler = new TreeViewerExpansionUpdateHandler(viewer);
			viewer.setData(DATA_KEY, handler);
			viewer.addTreeListener(handler);
		}
		// Registering a supplier twice adds it twice, and unregistering removes one occurrence.
		handler._suppliers.add(supplier);
	}

	public static void unregisterExpansionProperty(AbstractTreeViewer viewer, PropertyChangeSupplier supplier) {
		TreeViewerExpansionUpdateHandler handler = (TreeViewerExpansionUpdateHandler) viewer.getData(DATA_KEY);
		if (handler == null)
			return;
		handler._suppliers.remove(supplier);
		// When the last supplier goes, the handler detaches and the key is cleared, so the next
		// registration starts afresh.
		if (handler._suppliers.isEmpty()) {
			viewer.removeTreeListener(handler);
			viewer.setData(DATA_KEY, null);
		}
	}

	/**
	 * Whether the cell's row is expanded; null when the cell isn't a tree row.
	 */
	public static Boolean isRowExpanded(ViewerCell cell) {
		// Table items and other non-tree items give null.
		if (cell.getItem() instanceof TreeItem)
			return Boolean.valueOf(((TreeItem) cell.getItem()).getExpanded());
		return null;
	}

	@Override
	public void treeExpanded(TreeExpansionEvent event) {
		update(event.getElement(), true);
	}

	@Override
	public void treeCollapsed(TreeExpansionEvent event) {
		update(event.getElement(), false);
	}

	/**
	 * The event comes before the item changes state, so the relabel runs after it.
	 */
	private void update(final Object element, boolean expanded) {
		// A LinkedHashSet merges duplicates and keeps their first order; for example, suppliers
		// giving {text} and {text, image} yield text, image.
		Set<String> properties = new LinkedHashSet<>();
		for (PropertyChangeSupplier supplier : _suppliers) {
			String[] changed = supplier.getChangedProperties(element, expanded);
			if (changed != null)
				for (String property : changed)
					properties.add(property);
		}
		if (properties.isEmpty())
			return;
		final String[] changed = properties.toArray(new String[properties.size()]);
		// Deferred so the item has its new state when labels read it; skipped if the tree was
		// disposed meanwhile.
		_viewer.getControl().getDisplay().asyncExec(() -> {
			if (!_viewer.getControl().isDisposed())
				_viewer.update(element, changed);
		});
	}
}

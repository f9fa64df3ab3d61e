package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.jface.viewers.TreeViewerExpansionUpdateHandler;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.graphics.Image;

/**
 * Provides the labels and images for UrlGroup elements in a viewer.
 */
public class UrlGroupLabelProvider extends CellLabelProvider implements
        ILabelProvider {

	/**
	 * The property identifier used for the expansion-dependent label of a
	 * URL group
	 */
	public static final String PROPERTY_URL_GROUP_NAME = "URL-Group";

	// ====== LabelProvider

	/** As a CellLabelProvider */
	public void update(ViewerCell cell) {
		// The row's expansion state is passed on so groups without their own image can show a
		// folder.
		Object ele = cell.getElement();

		cell.setText(getText(ele));
		cell.setImage(getImage(ele, TreeViewerExpansionUpdateHandler.isRowExpanded(cell)));
	}

	/** As an ILabelProvider*/
	public Image getImage(Object element) {
		// Pass no expansion state, which omits the default folder icon
		return getImage(element, null);
	};

	/**
	 * A group's own image always wins. The folder appears only for a group with no image, with
	 * children, and with a known expansion state.
	 */
	private Image getImage(Object element, Boolean expanded) {
		// Return null if not a UrlGroup
		if (!(element instanceof UrlGroup))
			return null;
		UrlGroup group = (UrlGroup)element;
		Image image = group.getImage();
		// Groups without their own image show a folder when they have children
		if (image == null && group.hasChildren() && expanded != null) {
			String imagename = expanded ? "16x16/folder.png" : "16x16/folder.png";
			image = WPImageCache.getInstance().getImage(imagename);
		}
		return image;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof UrlGroup)
			return ((UrlGroup)element).getName();
		else
			return String.valueOf(element);
	}

	/**
	 * Registering the expansion property makes expand and collapse relabel the row. dispose must
	 * unregister the same constant.
	 */
	@Override
	protected void initialize(ColumnViewer viewer, ViewerColumn column) {
		super.initialize(viewer, column);
		if (viewer instanceof AbstractTreeViewer)
			TreeViewerExpansionUpdateHandler.registerExpansionProperty((AbstractTreeViewer)viewer, EXPANSION_PROPERTY_CHANGER);
	};

	/**
	 * Unregistering happens before super.dispose, the reverse of initialize.
	 */
	@Override
	public void dispose(ColumnViewer viewer, ViewerColumn column) {
		// Unregister the expansion property from the viewer
		if (viewer instanceof AbstractTreeViewer)
			TreeViewerExpansionUpdateHandler.unregisterExpansionProperty((AbstractTreeViewer)viewer, EXPANSION_PROPERTY_CHANGER);
		super.dispose(viewer, column);
	}

	// ====== CellLabelProvider

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// Only the URL-group property triggers a relabel; updates for any other property leave the
		// label unchanged.
		return PROPERTY_URL_GROUP_NAME.equals(property);
	}

	// ==== Private constants ====

	private static final TreeViewerExpansionUpdateHandler.PropertyChangeSupplier EXPANSION_PROPERTY_CHANGER
			= new TreeViewerExpansionUpdateHandler.PropertyChangeTester(new TreeViewerExpansionUpdateHandler.ElementExpansionListener() {
		@Override
		public boolean isPropertyChanged(Object element, boolean expanded) {
			// Return false if not a UrlGroup
			if (!(element instanceof UrlGroup))
				return false;

			UrlGroup group = (UrlGroup)element;
			// Only groups with no image of their own can show the folder, so only they need a
			// relabel when expanded or collapsed.
			return (group.getImage() == null) ? true : false;
		}
	}, PROPERTY_URL_GROUP_NAME);

}

// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.nebula.widgets.xviewer.util.internal.XViewerLog;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Labels an XViewer's rows per XViewerColumn rather than per column index. A column that is an
 * IXViewerValueColumn gives its own values; a failing lookup shows the failure in the cell.
 */
public abstract class XViewerLabelProvider implements ITableLabelProvider, ITableColorProvider {

	public XViewerLabelProvider(XViewer viewer) {
		_viewer = viewer;
	}

	public abstract Image getColumnImage(Object element, XViewerColumn xCol, int columnIndex) throws Exception;

	public abstract String getColumnText(Object element, XViewerColumn xCol, int columnIndex) throws Exception;

	public Color getForeground(Object element, XViewerColumn xCol, int columnIndex) {
		return null;
	}

	public Color getBackground(Object element, XViewerColumn xCol, int columnIndex) {
		return null;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		XViewerColumn xCol = _viewer.getXViewerColumn(columnIndex);
		if (xCol == null) {
			return null;
		}
		try {
			if (xCol instanceof IXViewerValueColumn) {
				return ((IXViewerValueColumn) xCol).getColumnImage(element, xCol, columnIndex);
			}
			return getColumnImage(element, xCol, columnIndex);
		}
		catch (Exception e) {
			return null;
		}
	}

	public String getColumnText(Object element, int columnIndex) {
		XViewerColumn xCol = _viewer.getXViewerColumn(columnIndex);
		if (xCol == null) {
			return "";
		}
		try {
			String text;
			if (xCol instanceof IXViewerValueColumn) {
				text = ((IXViewerValueColumn) xCol).getColumnText(element, xCol, columnIndex);
			}
			else {
				text = getColumnText(element, xCol, columnIndex);
			}
			return text == null ? "" : text;
		}
		catch (Exception e) {
			XViewerLog.log(XViewerLabelProvider.class, java.util.logging.Level.WARNING, "Unable to label column " + xCol.getId(), e);
			return "Exception: " + e.getLocalizedMessage();
		}
	}

	public Color getForeground(Object element, int columnIndex) {
		XViewerColumn xCol = _viewer.getXViewerColumn(columnIndex);
		if (xCol == null) {
			return null;
		}
		try {
			if (xCol instanceof IXViewerValueColumn) {
				return ((IXViewerValueColumn) xCol).getForeground(element, xCol, columnIndex);
			}
			return getForeground(element, xCol, columnIndex);
		}
		catch (Exception e) {
			return null;
		}
	}

	public Color getBackground(Object element, int columnIndex) {
		XViewerColumn xCol = _viewer.getXViewerColumn(columnIndex);
		if (xCol == null) {
			return null;
		}
		try {
			if (xCol instanceof IXViewerValueColumn) {
				return ((IXViewerValueColumn) xCol).getBackground(element, xCol, columnIndex);
			}
			return getBackground(element, xCol, columnIndex);
		}
		catch (Exception e) {
			return null;
		}
	}

	public void addListener(ILabelProviderListener listener) {
		_listeners.add(listener);
	}

	public void removeListener(ILabelProviderListener listener) {
		_listeners.remove(listener);
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void dispose() {
		_listeners.clear();
	}

	protected XViewer getXViewer() {
		return _viewer;
	}

	private final XViewer _viewer;
	private final ListenerList<ILabelProviderListener> _listeners = new ListenerList<ILabelProviderListener>();
}

/*
 * Turns FieldElements into XViewer cell text and colors. Text is looked up by the column's id and
 * comes from the element's cached column text. When colors are enabled, each row takes the
 * foreground and background of its field color state, and falls back to the viewer's default
 * wherever that state gives null. Listener and disposal hooks are no-ops.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for the field viewer columns and colors.
 */
public class FieldLabelProvider extends XViewerLabelProvider
    {

    public FieldLabelProvider(XViewer xViewer, boolean show_colors) {
        super(xViewer);
        this._show_colors  = show_colors;
        }

    @Override
    public Image getColumnImage(Object element, XViewerColumn xCol, int columnIndex) throws Exception {
        return null;
        }

    @Override
    public String getColumnText(Object obj, XViewerColumn column, int columnIndex) throws Exception {
        return getColumnText(obj, column.getId());
    	}
    
    /**
     * The cast expects every row object to be a FieldElement; anything else throws
     * ClassCastException.
     */
    public String getColumnText(Object obj, String column_id) throws Exception {
        FieldElement element = (FieldElement) obj;
	    return element.getColumnText(column_id);
    	}
	
	public void addListener(ILabelProviderListener listener) {
		// not used
		}

	public void dispose() {
		// not used
		}

	public boolean isLabelProperty(Object element, String property) {
		// Returning false tells the viewer that no property change affects a label.
		return false;
		}

	public void removeListener(ILabelProviderListener listener) {
		// not used
		}

	@Override
	public Color getForeground(Object element, XViewerColumn column, int columnIndex)
        {
        if (!_show_colors)
            return super.getForeground(element, column, columnIndex);
        // For example an Auto field gets the medium grey foreground but the default background,
        // since its background color is null.
        Color color = ((FieldElement) element).getForeground();
        if (color == null)
            return super.getForeground(element, column, columnIndex);
        return color;
        }
	
	@Override
	public Color getBackground(Object element, XViewerColumn column, int columnIndex)
        {
        if (!_show_colors)
            return super.getBackground(element, column, columnIndex);
        Color color = ((FieldElement) element).getBackground();
        if (color == null)
            return super.getBackground(element, column, columnIndex);
        return color;
        }
	
	private boolean _show_colors;

    }

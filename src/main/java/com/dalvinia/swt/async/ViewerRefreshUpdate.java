package com.dalvinia.swt.async;

import org.eclipse.jface.viewers.StructuredViewer;

public class ViewerRefreshUpdate implements AsyncUpdateTarget
{
    /**
     * Construct a new update.
     * 
     * @param viewer viewer to refresh
     * @param element
     * @param labels
     * @see StructuredViewer#refresh(Object, boolean)
     */
    public ViewerRefreshUpdate(StructuredViewer viewer, Object element, boolean labels)
    {
        _viewer = viewer;
        _element = element;
        _update_labels = labels;
    }
    
    /* (non-Javadoc)
     * @see com.dalvinia.swt.async.AsyncUpdateTarget#execute()
     */
    public void execute()
    {
        // Refreshes the element and its children. With labels true, labels of elements already
        // shown are also updated.
        _viewer.refresh(_element, _update_labels);
    }
    
    private final StructuredViewer _viewer;
    private final boolean _update_labels;
    private final Object _element;
}

/*
 * Packs one pending change to a JFace table viewer: either a new content provider, label provider
 * and input, or the removal of a batch of items. The constructor used decides the mode, because
 * only the second one sets the remove flag.
 */
package com.dalvinia.swt.async;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;

public class TableViewerUpdate implements AsyncUpdateTarget
{
    public TableViewerUpdate(TableViewer viewer, IStructuredContentProvider content_provider, ITableLabelProvider label_provider, Object input)
    {
        _viewer = viewer;
        _content_provider = content_provider;
        _label_provider = label_provider;
        _input = input;
    }
    

    public TableViewerUpdate(TableViewer viewer, Object[] items, boolean remove)
    {
        _viewer = viewer;
        _items = items;
        _remove = remove;
    }

    
    public void execute()
    {
        // When the flag is false, any null provider or input is skipped, so the viewer keeps its
        // current one; with all three null, execute changes nothing.
        if (_remove)
        {
            // Remove the passed in list of items
            _viewer.remove(_items);
        }
        else
        {
            // Update the viewer.
            if (_content_provider  != null) _viewer.setContentProvider(_content_provider);
            if (_label_provider    != null) _viewer.setLabelProvider(_label_provider);
            if (_input             != null) _viewer.setInput(_input);
        }
    }    

    TableViewer _viewer;
    IStructuredContentProvider _content_provider;
    ITableLabelProvider _label_provider;
    Object _input;
    Object[] _items;
    boolean _remove;
}

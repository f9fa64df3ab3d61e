/*
 * Defers changes to a JFace tree viewer: a new set of providers and input, a new selection, or a
 * refresh of one element's display. execute applies every non-null field in a fixed order, so
 * providers are in place before the input they will render is set.
 */
package com.dalvinia.swt.async;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;

public class TreeViewerUpdate implements AsyncUpdateTarget
{
    public TreeViewerUpdate(TreeViewer viewer, IStructuredContentProvider content_provider, ITableLabelProvider label_provider, Object input)
    {
        _viewer = viewer;
        _content_provider = content_provider;
        _label_provider = label_provider;
        _input = input;
    }
    
    public TreeViewerUpdate(TreeViewer viewer, ISelection selection)
    {
        _viewer = viewer;
        _selection = selection;
    }

    public TreeViewerUpdate(TreeViewer viewer, Object element)
    {
        _viewer = viewer;
        _element = element;
    }

    public void execute()
    {
        // Update the viewer.
        if (_content_provider  != null) _viewer.setContentProvider(_content_provider);
        if (_label_provider    != null) _viewer.setLabelProvider(_label_provider);
        if (_input             != null) _viewer.setInput(_input);
        // The true argument asks the viewer to reveal the new selection so the selected items
        // become visible.
        if (_selection         != null) _viewer.setSelection(_selection, true);
        // A null property list updates all of the element's labels rather than only chosen
        // properties.
        if (_element           != null) _viewer.update(_element, null);
    }
    
    TreeViewer _viewer;
    IStructuredContentProvider _content_provider;
    ITableLabelProvider _label_provider;
    ISelection _selection;
    Object _input;
    Object _element;
    
     
}

package com.dalvinia.swt.async;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * A null node expands from the root. The level is passed unchanged to TreeViewer.expandToLevel.
 */
public class ViewerExpansionUpdate implements AsyncUpdateTarget
{
    public ViewerExpansionUpdate(TreeViewer viewer, int level, Object node )
    {
        _viewer = viewer;
        _level  = level;
        _node   = node;
    }
    
    public void execute()
    {
        if (_node == null)
        {
            // Expand the whole tree to the specified level.
            _viewer.expandToLevel( _level );
        }
        else
        {
            // expand the node to the specified level.
            _viewer.expandToLevel( _node, _level );
        }
    }
    
    private TreeViewer _viewer;
    private int _level;
    private Object _node;    
}

package com.dalvinia.swt.async;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * Helps update a viewer's input from a nonUI thread.
 * @see Viewer#setInput(Object)
 */
class ViewerInputUpdate implements AsyncUpdateTarget
{
    /**
     * Construct a new update.
     * 
     * @param viewer viewer whose input will be set.
     * @param input the input which be be used to update the viewer upon completion.
     */
    public ViewerInputUpdate(Viewer viewer, Object input)
    {
        _viewer = viewer;
        _input = input;
    }
    
    /* (non-Javadoc)
     * @see com.dalvinia.swt.async.AsyncUpdateTarget#execute()
     */
    public void execute()
    {
        Control ctrl= _viewer.getControl();
        // The control may not exist yet or may already be disposed. In either case the input is
        // silently dropped rather than set on a dead widget.
        if (ctrl == null || ctrl.isDisposed()) return;
        _viewer.setInput(_input);
    }
    
    /** viewer whose input will be set */
    private final Viewer _viewer;
    
    /** the input which will be used to update set on the viewer */
    private final Object _input;
}

/*
 * Lays out only the first child of a composite, centring it horizontally and vertically inside the
 * client area at its preferred size. An option stretches it to the full width instead. The
 * composite needs at least one child, because both methods index getChildren() at zero.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class CenterLayout extends Layout {
    
    public CenterLayout() {
        
    }
    
    public CenterLayout(boolean use_full_width) {
        _use_full_width = use_full_width;
    }
    
    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
    {
        //assume one child
        return composite.getChildren()[0].computeSize(wHint, hHint, flushCache);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache)
    {
        final Control child = composite.getChildren()[0];
        // The child's preferred size is measured without hints, independent of the hints that
        // computeSize receives.
        Point child_size = child.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        Rectangle client_area = composite.getClientArea();
        final int x;
        final int width;
        // Centring happens only when the child is at least two pixels narrower than the client
        // area. For example, a client width of 300 at x 0 and a child width of 100 give extra 200,
        // so x is 100 and width 100.
        if( child_size.x < client_area.width -1 && !_use_full_width ) {
            int extra_width = client_area.width - child_size.x;
            x = client_area.x +extra_width/2;
            width = child_size.x;
        }else {
            x = client_area.x;
            width = client_area.width;
        }
        final int y;
        final int height;
        // Height has no full-size option: a child as tall as the client height minus one, or
        // taller, is clamped to the client height; otherwise it is centred the same way.
        if( child_size.y >= client_area.height -1 ) {
            y = client_area.y;
            height = client_area.height;
        }else {
            int extra_height = client_area.height - child_size.y;
            y = client_area.y + extra_height/2;
            height = child_size.y;
        }
        child.setBounds(x, y, width, height);
    }
    
    /**
     * Indicate whether the Center Layout should allow the full width (horizontal alignment)
     * or align them to the center
     */
    public boolean isUseFullWidth() {
        return _use_full_width;
    }
    
    /**
     * Sets the useFullWidth property
     */
    public void setUseFullWidth(boolean use_full_width) {
        _use_full_width = use_full_width;
    }
    
    /* begin properties */
    private boolean _use_full_width = false;

}

/*
 * Stacks every child of a composite over its client area and, on each layout pass, leaves only the
 * control chosen by setTopControl visible. A child whose ToggleLayoutData asks for a non-FILL
 * alignment is sized to its preferred extent on that axis. It is then placed either within the
 * client area or centered on another control (the toggle), and the result is passed to SwtUtils
 * together with the client area's span. The preferred size of the composite is the largest child
 * size in each dimension, replaced by any non-default hint. setTopControl changes visibility at
 * once, while the stored control governs visibility from the next layout call on.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * for GUI elements with toggle display capabilities
 */
public class ToggleLayout extends Layout {


    /**
     * Returns true because this layout keeps no cached sizes, so there is never anything to
     * discard.
     */
    protected boolean flushCache( Control control) {
        return true;
    }

    /**
     * Takes the maximum child width and height separately, for example children of 100x20 and
     * 60x40 give 100x40, and a width hint of 80 then gives 80x40.
     */
    protected Point computeSize( Composite composite, int wHint, int hHint, boolean flushCache) {
        int width = 0, height = 0;

        for (Control child : composite.getChildren()) {
            Point size = child.computeSize(wHint, hHint, flushCache);
            width = Math.max(width, size.x);
            height = Math.max(height, size.y);
        }
        // -1 is SWT.DEFAULT; a real hint replaces the measured extent even when a child is larger.
        if (wHint != -1)
            width = wHint;
        if (hHint != -1)
            height = hHint;
        return new Point(width, height);
    }

    protected void layout( Composite composite, boolean flushCache) {
        Rectangle parentbounds = composite.getClientArea();

        for (Control child : composite.getChildren()) {
            // A fresh copy for each child, because bounds is modified below while parentbounds
            // must stay intact as the reference for centering and constraining.
            Rectangle bounds =
                    new Rectangle(parentbounds.x, parentbounds.y, parentbounds.width, parentbounds.height);
            // Every child's layout data must be null or a ToggleLayoutData, otherwise this cast
            // throws ClassCastException.
            ToggleLayoutData data = (ToggleLayoutData)child.getLayoutData();
            // Children with no data, or with FILL on both axes, keep the full client area.
            if (data != null && (data._halign != SWT.FILL || data._valign != SWT.FILL)) {
                // Centering is relative to the client area unless a toggle control is set, whose
                // bounds are mapped from its own parent's coordinates into this composite's.
                Rectangle togglerelation = parentbounds;
                if (data._toggle != null) {
                    togglerelation =
                            composite.getDisplay().map(data._toggle.getParent(), composite, data._toggle.getBounds());
                }
                // A FILL axis passes the full client extent as a hint so the other axis is
                // measured for that size; a non-FILL axis uses -1 for the natural size.
                int widthhint = -1;
                if (data._halign == SWT.FILL) {
                    widthhint = bounds.width;
                }
                int heighthint = -1;
                if (data._valign == SWT.FILL) {
                    heighthint = bounds.height;
                }
                Point size = child.computeSize(widthhint, heighthint, flushCache);
                // Example: client x 0 width 200, toggle at x 50 width 100, child 40 wide; CENTER
                // gives x = 50 + 30 = 80, RIGHT falls through to LEFT after shifting x to 160, and
                // both set the width to 40.
                switch (data._halign) {
                    case SWT.CENTER:
                        bounds.x = togglerelation.x + (togglerelation.width - size.x) / 2;
                        bounds.width = size.x;
                        break;
                    case SWT.RIGHT:
                        bounds.x += bounds.width - size.x;
                    case SWT.LEFT:
                        bounds.width = size.x;
                        break;
                }
                SwtUtils.lateralConstrain(bounds, parentbounds.x, parentbounds.width);
                // BOTTOM falls through to TOP in the same way; CENTER uses the toggle's vertical
                // span, BOTTOM the client area's.
                switch (data._valign) {
                    case SWT.CENTER:
                        bounds.y = togglerelation.y + (togglerelation.height - size.y) / 2;
                        bounds.height = size.y;
                        break;
                    case SWT.BOTTOM:
                        bounds.y += bounds.height - size.y;
                    case SWT.TOP:
                        bounds.height = size.y;
                        break;
                }
                SwtUtils.verticalConstrain(bounds, parentbounds.y, parentbounds.height);
            }
            child.setBounds(bounds);
            // Visibility is recomputed for every child on every layout, so with no top control set
            // all children end up hidden.
            child.setVisible(child == _top_control);
        }
    }

    /**
     * Shows the new control and hides the previous one immediately, skipping a disposed previous
     * control; setting the same control again does nothing, and null leaves none shown; no
     * relayout is requested.
     */
    public void setTopControl( Control ctrl) {
        if (_top_control == ctrl) {
            return;
        }
        if (ctrl != null) {
            ctrl.setVisible(true);
        }
        if (_top_control != null && !_top_control.isDisposed()) {
            _top_control.setVisible(false);
        }
        _top_control = ctrl;
    }


    /**
     * The one control layout() leaves visible; null means none.
     */
    private Control _top_control = null;
}

/*
 * Holds per-child alignment for ToggleLayout: both axes default to FILL, and the two-argument
 * constructor centers one axis on the given toggle control.
 */
package com.dalvinia.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

public class ToggleLayoutData {

    public ToggleLayoutData(Control ctrl, int mode) {
        _toggle = ctrl;
        switch (mode) {
            case SWT.HORIZONTAL:
                _halign = SWT.CENTER;
                break;
            case SWT.VERTICAL:
                _valign = SWT.CENTER;
                break;
        }
    }

    public ToggleLayoutData() {
    }

    public Control _toggle = null;
    public int _halign = SWT.FILL;
    public int _valign = SWT.FILL;
}

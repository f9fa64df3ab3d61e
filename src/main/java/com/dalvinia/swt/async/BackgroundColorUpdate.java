package com.dalvinia.swt.async;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

/**
 * Worker to update the background color of an SWT Control
 */
public class BackgroundColorUpdate implements AsyncUpdateTarget {

    /**
     * Constructs a BackgroundColorUpdater.
     * Prepares the composite/color combination for later update.
     */
    public BackgroundColorUpdate(Control composite, Color color) {
        _control = composite;
        _color = color;
        }

    /**
     * Skipped when the control was disposed between scheduling and execution; must run on the
     * display thread.
     */
    public void execute() {
        if(_control.isDisposed()) {
            return;
            }
            _control.setBackground(_color);
        }

    private Control _control;
    private Color _color;
    
    }

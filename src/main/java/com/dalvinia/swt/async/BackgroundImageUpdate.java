package com.dalvinia.swt.async;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

/**
 * Worker to update the background image of an SWT Control
 */
public class BackgroundImageUpdate implements AsyncUpdateTarget {

    /**
     * Constructs a BackgroundImageUpdater.
     * Prepares the composite/image combination for later update.
     */
    public BackgroundImageUpdate(Control composite, Image image) {
        _control = composite;
        _image = image;
        }

    /**
     * Skipped when the control was disposed between scheduling and execution; must run on the
     * display thread.
     */
    public void execute() {
        if(_control.isDisposed()) {
            return;
            }
            _control.setBackgroundImage(_image);
        }

    private Control _control;
    private Image _image;
    
    }

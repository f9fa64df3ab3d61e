/*
 * Base for one way of getting a license: a fixed description shown in a chooser, and run reporting
 * success.
 */
package com.dalvinia.plugin.wpicore.product;

import org.eclipse.swt.widgets.Shell;

abstract class LicenseAcquisitionOption {
    private final String _description;


    LicenseAcquisitionOption(String description) {
        _description = description;
    }

    public String getDescription() {
        return _description;
    }

    public abstract boolean run(Shell shell);

}

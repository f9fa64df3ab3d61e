/*
 * Mutable settings for a bordered spinner, applied in one setValues call by createSpinner. The
 * defaults are range 0 to Integer.MAX_VALUE, start at 0, step 1 and page step 10.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;

class SpinnerRuleConfig {
    public int _init_value = 0;
    public int _min_value = 0;
    public int _max_value = Integer.MAX_VALUE;
    /**
     * Number of decimal places shown; with 1, a value of 25 displays as 2.5.
     */
    public int _digits = 0;
    public int _increment = 1;
    public int _page_increment = 10;

    protected void init(Spinner spinner) {
        spinner.setValues(_init_value, _min_value, _max_value, _digits, _increment, _page_increment);
    }

    public Spinner createSpinner(Composite parent) {
        Spinner spinner = new Spinner(parent, SWT.BORDER);
        init(spinner);
        return spinner;
    }
}

package com.dalvinia.swt;

import org.eclipse.swt.widgets.Listener;

/**
 * Indicates that a class is a user of columns with data and tooltips.
 *
 */
public interface ColumnUser extends TooltipProvider {
    /**
     * type is an SWT event type, as handled by Listener.
     */
    public Listener getColumnListener(int type);
    
    public String getSettingsKey();
    
    /**
     * Indicates if the current state is valid to be saved
     */
    public boolean validToSave();
}

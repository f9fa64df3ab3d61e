package com.dalvinia.plugin.wpicore.editors.reports;

/**
 * Notified by the report editor whenever saving becomes allowed or disallowed.
 */
public interface OkToSaveListener
{
    /**
     * The save state of the Report Editor has changed
     * @param can_save true if its OK to save, else false
     * @param msg to be displayed as the tool tip over the save toolbar icon
     */
    void saveStateChanged(boolean can_save, String msg);
}

/*
 * Base for one category of cleanup entries. Its key suffix builds the message keys for the
 * category's check box and expander title.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import java.util.List;

import org.eclipse.swt.graphics.Point;

abstract class CleanupEntrySet
{
    protected final String _text_set_key;
    
    protected CleanupEntrySet(String text_set_key) {
        _text_set_key = text_set_key;
    }
    
    public String getButtonTextKey() {
        // For the suffix "datasets" this gives "RepositoryCleanupItemsPage.button_datasets".
        return new StringBuilder("RepositoryCleanupItemsPage.button_").append(_text_set_key).toString();
    }

    public String getEntryNameKey() {
        return new StringBuilder("RepositoryCleanupItemsPage.expander_").append(_text_set_key).toString();
    }
    
    public abstract List<CleanupEntry> getEntries();
    
    /**
     * In the returned Point, x is the first index and y the number of entries selected by default.
     * Null means no entry is selected by default.
     */
    public Point getDefaultSelectedEntries(List<CleanupEntry> entries) {
        return null;
    }
    
    /**
     * 
     * @return The CleanupSelector this set depends upon or <code>null</code> if it is independant.
     */
    public CleanupSelector getDependantSelector() {
        return null;
    }

}

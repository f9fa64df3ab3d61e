package com.dalvinia.swt.async;

import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.widgets.Combo;

/**
 * Suitable for use in lists, pulldowns etc where you need to update the values
 * and the current selection.
 * 
 */
public class ComboUpdate implements AsyncUpdateTarget
{
    /**
     * Use Combo.select form.
     * 
     * @param combo
     * @param selection
     */
    public ComboUpdate(Combo combo, int selection)
    {
        _combo = combo;
        _entries = null;
        _selection = selection;
    }

    /**
     * Use Combo.removeAll and then add(entries) for each one.
     * 
     * @param combo
     * @param entries
     * @param selection
     */
    public ComboUpdate(Combo combo, String[] entries, int selection)
    {
        _combo = combo;
        _entries = entries;
        _selection = selection;
    }

    public void execute()
    {
        if (_combo.isDisposed())
        {
            return;
        }

        // A null entries array keeps the current items and changes only the selection.
        if (_entries != null)
        {
            // Every existing item is cleared first, so the new list replaces the old one instead
            // of appending to it.
            _combo.removeAll();

            for (String entry : _entries)
            {
                _combo.add(entry);
            }
        }

        // The selection is applied after the items are replaced, so the index refers to the new
        // entries, for example 0 for the first string in the array.
        _combo.select(_selection);
    }

    private Combo _combo;
    private String[] _entries;
    private int _selection;
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}

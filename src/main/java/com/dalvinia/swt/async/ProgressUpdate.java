/*
 * Sets a progress bar's maximum and current value when execute runs, and skips a disposed bar.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.widgets.ProgressBar;

public class ProgressUpdate implements AsyncUpdateTarget
{
    public ProgressUpdate(ProgressBar bar, int current, int max)
    {
        _bar = bar;
        _current = current;
        _max = max;
    }

    public void execute()
    {
        if (_bar.isDisposed())
            return;
        
        // The maximum goes first because SWT clamps the selection to the bar's range. With an old
        // maximum of 100, setting 150 before raising the maximum to 200 would leave the bar at
        // 100.
        _bar.setMaximum(_max);
        _bar.setSelection(_current);
        
        if (_debug_updater)
            Debug.log.out("AsyncUpdater.processUpdate() - Updated ProgressBar with: value=" + _current + ", max="
                    + _max);
    }
    
    private int _current;
    private int _max;
    private ProgressBar _bar;
    
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}

/*
 * Points an SWT Browser at a URL, or adds or removes a LocationListener on it, when execute runs.
 * Each constructor fills only its own fields, so one instance does at most one of the two jobs.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;

public class BrowserUpdate implements AsyncUpdateTarget
{

    public BrowserUpdate(Browser browser, String url)
    {
        _browser = browser;
        _url = url;
    }

    public BrowserUpdate(Browser browser, LocationListener listener,
            boolean add_listener)
    {
        _browser = browser;
        _listener = listener;
        _add_listener = add_listener;
    }

    public void execute()
    {
        // A disposed browser is skipped silently, so updates that run after the widget has closed
        // do nothing.
        if (_browser.isDisposed())
            return;

        if (_url != null)
        {
            _browser.setUrl(_url);

            if (_debug_updater)
                Debug.log
                        .out("AsyncUpdater.processUpdate() - Pushed browser to : "
                                + _url);
        }

        if (_listener != null)
        {
            // The flag picks the direction: true adds the listener and false removes it.
            if (_add_listener)
            {
                _browser.addLocationListener(_listener);

                if (_debug_updater)
                    Debug.log
                            .out("AsyncUpdater.processUpdate() - Added LocationListener");
            } else
            {
                _browser.removeLocationListener(_listener);

                if (_debug_updater)
                    Debug.log
                            .out("AsyncUpdater.processUpdate() - removed LocationListener");
            }
        }
    }

    private Browser _browser;
    private String _url;
    private LocationListener _listener;
    private boolean _add_listener;
    
    /**
     * Read once from the "AsyncUpdater.updates" debug property when the class loads. It is public
     * and non-final, so other code can flip it at run time; when true, each change is logged.
     */
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}

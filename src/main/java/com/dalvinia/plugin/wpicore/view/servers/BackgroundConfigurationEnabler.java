/*
 * Enables a server monitor configuration on its own thread and reports the outcome back through
 * the SWT display. backgroundEnableConfiguration starts a thread in the core thread group that
 * runs this Runnable. run asks the request for its configuration and calls enable on it. It then
 * posts either monitorEnabled or monitorEnableFailed through the display's asyncExec, so the
 * request's callbacks run on the UI thread rather than on the worker.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.servers.MonitorLicenseViolationException;
import com.dalvinia.servers.ServerMonitorConfiguration;

import java.net.UnknownHostException;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

class BackgroundConfigurationEnabler implements Runnable
{

    final Control _control;
    
    private final Display _display;
    
    final BackgroundMonitorEnableRequest _request;
    
    BackgroundConfigurationEnabler(Control ctrl, BackgroundMonitorEnableRequest request)
    {
        _control = ctrl;
        // The display is captured once, on the calling thread, so the worker can post results
        // later without going through the control.
        _display = ctrl.getDisplay();
        _request = request;
    }
    
    private void enableConfiguration(ServerMonitorConfiguration config)
        throws Exception
    {
        try
        {
            config.enable();
            // Success is reported only after enable() returns without throwing.
            _display.asyncExec(new Runnable() {
                public void run()
                {
                    _request.monitorEnabled();
                }
            });
        }
        catch (MonitorLicenseViolationException e)
        {
            // A license violation is reported here with its own message, while every other
            // exception propagates to run.
            fireFailure(e.getLocalizedMessage(), e);
        }
    }

    public void run()
    {
        // Declared outside the try so that the handlers can tell whether getConfiguration itself
        // failed (config still null) or enable failed.
        ServerMonitorConfiguration config = null;
        try
        {
            config = _request.getConfiguration();
            enableConfiguration(config);
        }
        catch (UnknownHostException uhe)
        {
            Debug.log.out("Error enabling server monitor", uhe);
            String host = null;
            if (config != null)
            {
                host = config.getHost();
            }
            else
            {
                // Without a configuration, the host is taken from the exception message and cut at
                // the first colon, so "db01: unknown" gives "db01"; a colon at index 0 keeps the
                // whole message, and a null message gives an empty host.
                host = uhe.getMessage();
                if (host != null)
                {
                    int colon = host.indexOf(':');
                    if (colon > 0)
                        host = host.substring(0, colon).trim();
                }
                else
                    host = "";
            }
            fireFailure(
                TextFactory.getText("BackgroundConfiguration.enable_error", new Object[] { host }),
                uhe);
        }
        catch (Exception e)
        {
            Debug.log.out("Error enabling server monitor", e);
            // The host is only a fallback: the exception's localized message wins when present,
            // and otherwise the generic enable_error text is formatted with the host, which may be
            // null.
            String msg = null;
            if (config != null)
                msg = config.getHost();
            String emsg = e.getLocalizedMessage();
            if (emsg != null)
                msg = emsg;
            else
                msg = TextFactory.getText("BackgroundConfiguration.enable_error", new Object[] { msg });
            fireFailure(msg, e);
        }
    }
    
    private void fireFailure(final String error_text, final Exception e)
    {
        _display.asyncExec(new Runnable() {
            public void run()
            {
                _request.monitorEnableFailed(error_text, e);
            }
        });
    }
    
    /**
     * Returns at once; the request hears the result later on the UI thread.
     */
    public static void backgroundEnableConfiguration(Control ctrl, BackgroundMonitorEnableRequest request)
    {
        Thread t = new Thread(CoreThreadUtils.getWpiCoreThreadGroup(), new BackgroundConfigurationEnabler(ctrl, request));
        t.start();
    }

}

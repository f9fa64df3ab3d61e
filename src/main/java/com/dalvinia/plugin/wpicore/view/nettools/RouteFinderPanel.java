/*
 * Lets the user enter a URL and check which network routes reach it, then prints a text report.
 * Pressing Check builds a RouteFinder from the URL field, the machine's network addresses and the
 * configured proxy list, registers this panel as its listener, and starts it. The finder's
 * callbacks write to the read-only report area through AsyncUpdater: a header from started, a line
 * for each route from startingRouteCheck, a result from finishedRouteCheck, and a closing line
 * from finished.
 */
package com.dalvinia.plugin.wpicore.view.nettools;

import com.webperfcenter.browser.BrowserProxySettings;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.http.client.HttpRoute;
import com.dalvinia.net.http.client.RouteFinder;
import com.dalvinia.net.http.client.RouteFinderListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;

import java.net.InetAddress;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RouteFinderPanel extends ToolTab implements SelectionListener, RouteFinderListener
{

    private Text _text;
    private Button _check_button;

    private Text _url_field;


    public String getName()
    {
        return "Routes";
    }

    public String getToolTip()
    {
        return "Detects the route to HTTP servers";
    }

    @Override
    public Image getImage()
    {
        return WPImageCache.getInstance().getImage("16x16/errors-active.png");
    }

    public Control createBody(Composite parent)
    {
        Composite body = new Composite(parent, SWT.NONE);
        // BorderLayout puts the URL toolbar at NORTH and the report at CENTER, so the report takes
        // the remaining space.
        body.setLayout(new BorderLayout());

        //===========================================
        // NORTH - Url field

        Composite toolbar = new Composite(body, SWT.NONE);
        toolbar.setLayoutData(BorderLayout.NORTH);
        toolbar.setLayout(new BorderLayout());

        Label label = new Label(toolbar, SWT.NONE);
        label.setLayoutData(BorderLayout.WEST);
        label.setText("URL:");


        _url_field = new Text(toolbar, SWT.BORDER);
        _url_field.setLayoutData(BorderLayout.CENTER);
        _url_field.setText("http://yahoo.com");

        _check_button = new Button(toolbar, SWT.PUSH);
        _check_button.setLayoutData(BorderLayout.EAST);
        _check_button.setText("Check");
        // The panel itself handles the click, and widgetSelected checks the event source to
        // confirm the click came from this button.
        _check_button.addSelectionListener(this);

        //===========================================
        // CENTER - Route text report

        _text = new Text(body, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        _text.setLayoutData(BorderLayout.CENTER);
        _text.setEditable(false);

        return body;
    }

    /**
     * Passed to each new RouteFinder as its list of local addresses.
     */
    public List<InetAddress> getAddresses()
    {
        return NetworkAddressFactory.getNetworkInterfaces();
    }

    public List<BrowserProxySettings> getProxyConfigs()
    {
        return ProxyConfigurationManager.getInstance().getConfigList();
    }


    
    // IMPLEMENTATION OF 'SelectionListener'    
    public void widgetDefaultSelected(SelectionEvent event)
    {

    }

    public void widgetSelected(SelectionEvent event)
    {
        if (event.getSource() == _check_button)
        {
            // Each click builds a new finder, which reads the URL, the address list and the proxy
            // list as they are at that moment.
            RouteFinder finder = new RouteFinder(_url_field.getText(), getAddresses(), getProxyConfigs(), false);
            finder.addRouteFinderListener(this);
            finder.start();
        }
    }

    // IMPLEMENTATION OF 'RouteFinderListener'    
    public void started(int num_to_check)
    {
        // The header reads the URL field again instead of using the value given to the finder, so
        // an edit made after the click shows here. Unlike the later callbacks, this call passes
        // false as its last argument.
        AsyncUpdater.getInstance().updateText(_text, "checking " + num_to_check + " routes to " + _url_field.getText() + "\n", false);
    }

    public void finished()
    {
        AsyncUpdater.getInstance().updateText(_text, "done.\n", true);
    }

    public void startingRouteCheck(HttpRoute route)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("checking route from address ");
        builder.append(route._outgoing_address);
        builder.append(", using proxy \"");
        // route._proxy must not be null here, since getName is called on it directly.
        builder.append(route._proxy.getName());
        builder.append("\"\n");
        AsyncUpdater.getInstance().updateText(_text, builder.toString(), true);
    }

    public void finishedRouteCheck(HttpRoute route)
    {
        StringBuffer buffer = new StringBuffer();
        // Example: a failed route that threw an exception and got a response prints "failed", then
        // an exception= line, then a response= line. A successful route prints "success" plus any
        // exception, but never the response.
        if (route._successful)
        {
            buffer.append("success");
        }
        else
        {
            buffer.append("failed");
        }

        if (route._exception != null)
        {
            buffer.append("\nexception=");
            buffer.append(route._exception);
        }

        if (!route._successful && route._response != null)
        {
            buffer.append("\nresponse=");
            buffer.append(route._response.toString());
        }

        buffer.append("\n");
        AsyncUpdater.getInstance().updateText(_text, buffer.toString(), true);
    }
}

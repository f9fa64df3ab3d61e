/*
 * Runs a modeless dialog that adds a server monitor of one of five kinds chosen by radio buttons:
 * remote agent, Windows, two HTTP kinds (a generated monitor URL or a custom URL), and CloudWatch.
 * The type listener sets shared boolean flags and rewires modify listeners, so host and port edits
 * rebuild the URL, or URL edits refill host and port, and each edit calls validate. For the
 * non-CloudWatch kinds, OK builds a BackgroundAddRequest and hands it to
 * BackgroundConfigurationEnabler. Its callbacks either close the dialog or report the failure, and
 * a configuration that was registered but failed validation is kept in _added_request until the
 * next OK, edit or cancel. The CloudWatch kind discovers instances in a background Job, posts
 * results to the UI thread behind a generation check, and on OK adds one configuration per checked
 * row or a single tag rule, then saves and closes.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.portal.EntitlementGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGateDialog;
import com.dalvinia.privilege.AccountTierService;
import com.dalvinia.servers.HttpServerMonitorConfiguration;
import com.dalvinia.servers.MonitorValidationException;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.servers.WindowsServerMonitorConfiguration;
import com.dalvinia.swt.events.ExpansionLayoutAdapter;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.ExceptionUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.rmi.registry.Registry;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class ServerMonitorAddDialog extends WpiTitleAreaDialog
{
  /**
   * Private so the dialog is only created through open(); the shell style leaves other windows
   * usable and adds close, title, border and resize, and the help button is shown.
   */
  private ServerMonitorAddDialog(Shell shell)
  {
    super(shell);
    setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.BORDER | SWT.TITLE
                  | SWT.RESIZE);
    setHelpAvailable(true);
  }

  /**
   * With blocking off, open() returns at once while the dialog stays up, so callers get no result
   * and must not expect the monitor to exist when this returns.
   */
  static public void open(Shell shell)
  {
    ServerMonitorAddDialog dialog = new ServerMonitorAddDialog(shell);
    dialog.setBlockOnOpen(false);
    dialog.open();
  }

  /**
   * Returns the parsed port when it lies in 1..65535 and otherwise returns -1 after setting the
   * dialog error; e.g. "8080" gives 8080, while "0", "65536", "" and "abc" all give -1 with the
   * invalid-port message.
   */
  private int getPort(String port_text)
  {
    int port;
    try
      {
        port = Integer.parseInt(port_text);
      }
    catch (NumberFormatException nfe)
      {
        port = -1;
      }
    // A parse failure has already set port to -1, so it also fails this range test and gets the
    // same message as an out-of-range number.
    if (1 > port || port > 65535)
      {
        setErrorMessage(TextFactory.getText("ServerMonitor.invalid_port")); //$NON-NLS-1$
        port = -1;
      }
    return port;
  }

  /**
   * Recomputes the error line for the current type and is called on every relevant edit. It first
   * drops any configuration left registered after a validation warning, so editing after that
   * warning means the next OK starts a fresh add. HTTP modes check that a URL parsed, that its
   * protocol is http, and that any explicit port is in range; agent mode checks the port field;
   * Windows, CloudWatch and no selection fall through with err null, which clears the error.
   */
  void validate()
  {
    // restoreDefaultMessage replaces the added-but-not-enabled warning, which no longer applies
    // once that configuration is removed.
    if (cancelAddedConfiguration())
      {
        restoreDefaultMessage();
      }
    String err = null;
    if (_http_selected)
      {
        if (_url == null)
          {
            err = TextFactory.getText("ServerMonitor.invalid_url"); //$NON-NLS-1$
          }
        else if (!"http".equals(_url.getProtocol())) //$NON-NLS-1$
          {
            err = TextFactory.getText("ServerMonitor.http_only"); //$NON-NLS-1$
          }
        else
          {
            String port_text = _url.getPort();
            // A null port text means the URL carries no explicit port, so the default applies and
            // there is nothing to range-check.
            if (port_text != null && getPort(port_text) < 0)
              {
                // Returns instead of falling through because getPort has just set the invalid-port
                // message and setErrorMessage(err) with err null would clear it.
                return;
              }
          }
      }
    else if (_agent_selected && getPort(_port_text.getText()) < 0)
      {
        return;
      }
    setErrorMessage(err);
  }

  /**
   * Closing without OK removes a configuration that was registered but not enabled, so it does not
   * linger in the manager.
   */
  protected void handleDialogCancelled()
  {
    cancelAddedConfiguration();
  }

  /**
   * Entry point for OK. It finishes a pending added-but-not-enabled configuration, hands
   * CloudWatch to its panel, otherwise checks host, type, URL, port and proxy, then disables the
   * dialog and starts the background add. Every early return leaves the dialog open with an error
   * or nothing shown.
   */
  protected void okPressed()
  {
    // A second OK after the warning accepts the configuration as it stands and closes; it stays
    // registered in the manager even though enabling failed.
    if (_added_request != null) // configuration was added but could not be enabled
      {
        finishAdd();
        return;
      }
    // Clears the previous error first so that the later getErrorMessage checks only see messages
    // raised by this attempt.
    setErrorMessage(null);
    // CloudWatch needs the PRO tier: after the entitlement check the tier is read again once the
    // gate dialog closes, and the dialog stays open unchanged if it is still not PRO.
    if (_cloudwatch_selected)
      {
        EntitlementGate.ensureEntitlementConfirmed(getShell());
        if (AccountTierService.getCurrentTier()
            != AccountTierService.AccountTier.PRO)
          {
            FeatureGateDialog.open(getShell(), FeatureGate.MONITORING);
            if (AccountTierService.getCurrentTier()
                != AccountTierService.AccountTier.PRO)
              {
                return;
              }
          }
        // addSelectedInstances shows its own errors and calls finishAdd itself on success, so this
        // path returns either way.
        _cloudwatch_panel.addSelectedInstances();
        return;
      }
    String host = _host_text.getText();
    if (host.length() < 1)
      {
        setErrorMessage(TextFactory.getText("ServerMonitor.host_required")); //$NON-NLS-1$
        // The one-shot listener runs validate on the next host edit and then removes itself, so
        // the message updates as soon as the user types.
        _host_text.addModifyListener(new SingleUseRevalidator());
        return;
      }
    // With no type picked yet, all flags are still false and OK does nothing.
    if (!_windows_selected && !_agent_selected && !_http_selected)
      {
        return;
      }
    if (_http_selected)
      {
        // validate leaves an error for a missing, non-http or bad-port URL, which blocks the add
        // here.
        validate();
        if (getErrorMessage() != null)
          {
            return;
          }
      }
    // Windows and HTTP keep proxy null and port -1; getConfiguration relies on port < 0 with no
    // proxy to build a Windows configuration.
    Proxy proxy = null;
    int port = -1;
    if (_agent_selected)
      {
        port = getPort(_port_text.getText());
        if (port < 0)
          {
            return;
          }
        InetSocketAddress proxyaddy;
        // getProxyAddress sets the error and throws for a bad proxy port or empty proxy host, so
        // the catch below only needs to return in those cases.
        try
          {
            proxyaddy = _proxy_selection.getProxyAddress(this);
          }
        catch (RuntimeException re)
          {
            // No message means the exception did not come from the proxy form checks, so it is
            // logged and turned into a user message instead of being swallowed.
            if (getErrorMessage() == null)
              {
                Debug.log.out(
                                "ServerMonitorAddDialog.okPressed - unexpected exception:", //$NON-NLS-1$
                                re);
                setErrorMessage(ExceptionUtils.getMessageForUser(re));
              }

            //  _proxy_selection.getProxyAddress should've already set the message
            return;
          }
        // Null means the proxy box is unchecked; NO_PROXY has type DIRECT, so getConfiguration
        // resolves the host locally instead of taking the proxy branch.
        if (proxyaddy == null)
          {
            proxy = Proxy.NO_PROXY;
          }
        else
          {
            proxy = new Proxy(Proxy.Type.SOCKS, proxyaddy);
          }
      }
    // Controls stay disabled while the background enable runs; monitorEnableFailed turns them back
    // on and monitorEnabled closes the dialog.
    setModifiable(false);
    // If backgroundEnableConfiguration throws before the request is handed off, the finally block
    // re-enables the controls so the dialog is not left frozen; the exception still propagates.
    boolean listener_attached = false;
    try
      {
        setMessage(TextFactory.getText("ServerMonitor.adding"), //$NON-NLS-1$
                   IMessageProvider.INFORMATION);
        // _url is non-null only in the HTTP modes because the type listener clears it for every
        // other type.
        BackgroundConfigurationEnabler.backgroundEnableConfiguration(getShell(),
                        new BackgroundAddRequest(_url, host, port, proxy));
        listener_attached = true;
      }
    finally
      {
        if (!listener_attached)
          {
            setModifiable(true);
          }
      }
  }

  /**
   * Removes the configuration held by a request that ended in the validation warning and forgets
   * the request; returns whether there was one, so a second call returns false.
   */
  private boolean cancelAddedConfiguration()
  {
    boolean added = _added_request != null;
    if (added)
      {
        _added_request.cancelAddConfiguration();
        _added_request = null;
      }
    return added;
  }

  /**
   * The dialog area, OK, Cancel and the button bar are switched together so nothing can be changed
   * or resubmitted mid-add.
   */
  void setModifiable(boolean modifiable)
  {
    getDialogArea().setEnabled(modifiable);
    getButton(IDialogConstants.OK_ID).setEnabled(modifiable);
    getButton(IDialogConstants.CANCEL_ID).setEnabled(modifiable);
    getButtonBar().setEnabled(modifiable);
  }

  /**
   * Calls the base OK handling directly, skipping this class's checks; the background request and
   * the CloudWatch panel use it to close the dialog once their work is done.
   */
  void finishAdd()
  {
    super.okPressed();
  }

  /**
   * Label text comes from the "ServerMonitor." prefix plus key, e.g. "agent" reads
   * "ServerMonitor.agent".
   */
  private static Button typeButton(Composite parent, String key)
  {
    Button b = new Button(parent, SWT.RADIO);
    b.setText(TextFactory.getText("ServerMonitor." + key)); //$NON-NLS-1$
    return b;
  }

  /**
   * Builds a 4-column grid: the type group spans all four, the host and port rows share one line
   * as label, text, label, text, the URL row is a label plus a text spanning three, and the
   * advanced section and CloudWatch panel each span four. No radio starts selected, so every flag
   * stays false until the first selection.
   */
  protected Control createDialogAreaControl(Composite parent)
  {
    parent = new Composite(parent, SWT.NONE);
    PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, CONTEXT_HELP_ID);
    parent.setLayout(new GridLayout(4, false));
    Group types = new Group(parent, SWT.NONE);
    types.setLayout(new FillLayout(SWT.VERTICAL));
    types.setText(TextFactory.getText("ServerMonitor.types")); //$NON-NLS-1$
    final Button agentmon = typeButton(types, "agent"); //$NON-NLS-1$
    final Button windowsmon = typeButton(types, "windows"); //$NON-NLS-1$
    final Button wpijavamon = typeButton(types, "wpijava"); //$NON-NLS-1$
    final Button custommon = typeButton(types, "custom"); //$NON-NLS-1$
    final Button cloudwatchmon = typeButton(types, "cloudwatch"); //$NON-NLS-1$
    // The Windows type can only be picked when the local system reports Windows.
    windowsmon.setEnabled(SystemFactory.getInstance().getSystem().isWindows());
    types.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
                                     true, false, 4, 1));
    // FormField passes these literal labels through TextFactory.getText as text keys.
    final FormField host = new FormField(parent, "Hostname:", true, 1); //$NON-NLS-1$
    final FormField port = new FormField(parent, "Port:", false, 1); //$NON-NLS-1$
    final FormField url = new FormField(parent, "URL:", true, 3); //$NON-NLS-1$
    final ExpandableComposite advanced_controls = new ExpandableComposite(parent,
                    0, ExpandableComposite.TWISTIE
                      | ExpandableComposite.CLIENT_INDENT);
    advanced_controls.setText(TextFactory.getText("Advanced")); //$NON-NLS-1$
    // The proxy form sits inside a collapsible section that starts expanded only when ProxyEntry
    // prefilled a SOCKS proxy from the last successful add.
    _proxy_selection = new ProxyEntry(advanced_controls);
    advanced_controls.setClient(_proxy_selection.getControl());
    advanced_controls.setLayoutData(new GridData(SWT.FILL,
                                                 SWT.FILL,
                                                 true, true, 4, 1));
    // Must run after setLayoutData, since increaseMinimumVerticalSize casts the existing layout
    // data to GridData.
    increaseMinimumVerticalSize(advanced_controls);
    advanced_controls.setExpanded(_proxy_selection.isProxySelected());
    advanced_controls.addExpansionListener(new ExpansionLayoutAdapter(
                    getShell()));

    _cloudwatch_panel = new CloudWatchPanel(parent);
    // Hidden and excluded from the grid until the CloudWatch type is chosen; setVisible(false)
    // does not start discovery.
    _cloudwatch_panel.setVisible(false);

    _host_text = host._text;
    _port_text = port._text;
    // The port starts at the HTTP default "80", and the width hint fits about the five characters
    // the text limit allows.
    _port_text.setText(DEFAULT_HTTP_PORT_STRING);
    ((GridData) _port_text.getLayoutData()).widthHint = convertWidthInCharsToPixels(5) + 10;
    url._text.setText("http://"); //$NON-NLS-1$

    // The verify listeners filter typed characters to host-name characters and positive-integer
    // digits, and the 5-character limit caps the port text at 99999, so range checks still go
    // through getPort.
    host._text.addVerifyListener(CharacterVerifier.HOST_NAME_VERIFIER);
    _port_text.setTextLimit(5);
    _port_text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
    final ModifyListener url_updater = new ModifyListener()
    {
      public void modifyText(ModifyEvent evt)
      {
        StringBuilder builder = new StringBuilder(80);
        builder.append("http://"); //$NON-NLS-1$
        builder.append(host._text.getText());

        String porttxt = port._text.getText();
        if (!DEFAULT_HTTP_PORT_STRING.equals(porttxt))
          {
            builder.append(':').append(porttxt);
          }
        builder.append(DEFAULT_WPI_MONITOR_PATH);
        String full_url = builder.toString();
        _url = new HttpUrl(full_url);
        // Setting the URL text does not trigger host_port_updater because that listener is only
        // attached in custom mode, so the two updaters never feed each other.
        url._text.setText(full_url);
        validate();
      }
    };
    // Used for the custom-URL type: parses the URL field and copies its host and port into the
    // disabled host and port fields, using "80" when the URL names no port. On a parse failure it
    // sets _url to null, logs it and leaves host and port as they were.
    final ModifyListener host_port_updater = new ModifyListener()
    {
      public void modifyText(ModifyEvent evt)
      {
        String host_str, port_str;
        try
          {
            _url = new HttpUrl(url._text.getText());
            host_str = _url.getHost();
            port_str = _url.getPort();
          }
        catch (RuntimeException re)
          {
            _url = null;
            Debug.log.out("Error parsing url: " + url._text.getText(), re); //$NON-NLS-1$
            return;
          }
        finally
          {
            // Runs on success and failure alike; after a failure _url is null and validate shows
            // the invalid-URL message.
            validate();
          }
        if (host_str != null)
          {
            _host_text.setText(host_str);
          }
        if (port_str == null)
          {
            port_str = DEFAULT_HTTP_PORT_STRING;
          }
        _port_text.setText(port_str);
      }
    };
    // Attached to the port field only for the agent type, so port edits re-run the range check
    // there.
    final ModifyListener generic_validator = new GenericValidator();
    // Runs on each type selection: clears the mode listeners, sets the flags, shows, hides or
    // excludes the rows, adjusts the default port, attaches the listener for the new mode and lays
    // the shell out again.
    SelectionListener type_toggler = new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Every mode listener is removed first so each selection starts from none and no listener
        // is attached twice.
        host._text.removeModifyListener(url_updater);
        port._text.removeModifyListener(url_updater);
        port._text.removeModifyListener(generic_validator);
        url._text.removeModifyListener(host_port_updater);

        _windows_selected = e.widget == windowsmon;
        _agent_selected = e.widget == agentmon;
        _http_selected = e.widget == wpijavamon | e.widget == custommon;
        _cloudwatch_selected = e.widget == cloudwatchmon;
        // Leaving the HTTP modes drops the URL, so the add request builds an agent or Windows
        // configuration instead of an HTTP one.
        if (!_http_selected)
          {
            _url = null;
          }
        // Every type except CloudWatch uses the host, port and URL rows; for CloudWatch they are
        // excluded so the panel takes their space.
        boolean traditional = !_cloudwatch_selected;
        host.setVisible(traditional);
        host.setExcluded(!traditional);
        // Rows hidden here but not excluded still hold their grid cells, e.g. the port row under
        // Windows, so the layout does not shift.
        port.setVisible(traditional && !_windows_selected);
        port.setExcluded(!traditional);
        url.setVisible(traditional && _http_selected);
        url.setExcluded(!traditional);

        // In custom mode host and port only mirror the URL, so they are disabled.
        host._text.setEnabled(e.widget != custommon);
        port._text.setEnabled(e.widget != custommon);

        // Swaps the port only when it is empty or still one of the two defaults, e.g. "80" becomes
        // the RMI registry port 1099 when agent is picked and back to "80" for an HTTP type, while
        // a typed "8080" is kept.
        if (traditional && port._text.isVisible() && port._text.isEnabled())
          {
            String port_text = port._text.getText();
            if (port_text.length() == 0
                || DEFAULT_AGENT_PORT_STRING.equals(port_text)
                || DEFAULT_HTTP_PORT_STRING.equals(port_text))
              {
                port_text = _agent_selected ? DEFAULT_AGENT_PORT_STRING : DEFAULT_HTTP_PORT_STRING;
                port._text.setText(port_text);
              }
          }
        url._text.setEnabled(e.widget == custommon);
        // The proxy section is shown only for the agent type but excluded from layout only for
        // CloudWatch.
        advanced_controls.setVisible(traditional && _agent_selected);
        ((GridData) advanced_controls.getLayoutData()).exclude = !traditional;
        _cloudwatch_panel.setVisible(_cloudwatch_selected);

        if (e.widget == wpijavamon)
          {
            host._text.addModifyListener(url_updater);
            port._text.addModifyListener(url_updater);
            // Running the new mode listener once at once makes the URL or host and port fields and
            // the error line match the current text; the event argument is not read.
            url_updater.modifyText(null);
          }
        else if (e.widget == custommon)
          {
            url._text.addModifyListener(host_port_updater);
            host_port_updater.modifyText(null);
          }
        else
          {
            if (e.widget == agentmon)
              {
                port._text.addModifyListener(generic_validator);
              }
            // Windows, agent and CloudWatch only revalidate; for Windows and CloudWatch validate
            // clears any error left from another mode.
            validate();
          }
        if (_cloudwatch_selected)
          {
            //  Grow the dialog to fit the panel's preferred height when it
            //  doesn't already do so.
            Point cur = getShell().getSize();
            Point pref = getShell().computeSize(cur.x, SWT.DEFAULT);
            if (pref.y > cur.y)
              {
                getShell().setSize(cur.x, pref.y);
              }
          }
        // Lays out all descendants again because exclude flags and visibility changed above.
        getShell().layout(true, true);
      }
    };
    agentmon.addSelectionListener(type_toggler);
    windowsmon.addSelectionListener(type_toggler);
    wpijavamon.addSelectionListener(type_toggler);
    custommon.addSelectionListener(type_toggler);
    cloudwatchmon.addSelectionListener(type_toggler);
    return parent;
  }

  /**
   * Precondition: the control already has GridData layout data; sets the minimum height to the
   * preferred height so the grid cannot squeeze it.
   */
  private static void increaseMinimumVerticalSize(Control ctrl)
  {
    Point pref_size = ctrl.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    ((GridData) ctrl.getLayoutData()).minimumHeight = pref_size.y;
  }

  /**
   * Parsed URL for the HTTP modes; null when the URL text did not parse or the type is not HTTP.
   */
  HttpUrl _url = null;
  /**
   * At most one of the four type flags is true after a selection, and all are false before the
   * first one.
   */
  boolean _windows_selected = false;
  boolean _agent_selected = false;
  boolean _http_selected = false;
  boolean _cloudwatch_selected = false;
  Text _host_text;
  Text _port_text;
  private ProxyEntry _proxy_selection;
  private CloudWatchPanel _cloudwatch_panel;
  /**
   * Non-null only while a configuration is registered but failed with a validation warning;
   * validate, Cancel and the next OK each consume it.
   */
  BackgroundAddRequest _added_request = null;

  public static final String DEFAULT_HTTP_PORT_STRING = Integer.toString(80);
  /**
   * 1099, the standard RMI registry port, used as the agent default.
   */
  public static final String DEFAULT_AGENT_PORT_STRING = Integer.toString(Registry.REGISTRY_PORT);
  public static final String DEFAULT_WPI_MONITOR_PATH = "/WPIMonitor/monitor"; //$NON-NLS-1$
  static final String CONTEXT_HELP_ID = WpiCore.WPI_HELP_PLUGIN_ID + ".servers_add_dialog"; //$NON-NLS-1$
  /**
   * Static, so one dialog's last successful proxy prefills the proxy form of the next dialog
   * opened in the same JVM.
   */
  static Proxy LAST_PROXY_USED;

  /**
   * A label and a text added in that order to the parent grid, taking one column plus text_span
   * columns. Hidden but included fields keep their cells, while excluded ones give them up.
   */
  static class FormField
  {
    final Label _label;
    final Text _text;

    FormField(Composite parent, String label_key, boolean fill_text,
              int text_span)
    {
      _label = new Label(parent, SWT.RIGHT);
      _label.setText(TextFactory.getText(label_key));
      _label.setLayoutData(new GridData(SWT.FILL,
                                        SWT.CENTER,
                                        false, false));
      _text = new Text(parent, SWT.SINGLE | SWT.BORDER
                               | SWT.LEFT);
      _text.setLayoutData(new GridData(SWT.FILL,
                                       SWT.CENTER,
                                       fill_text, false, text_span, 1));
    }

    public void setVisible(boolean visible)
    {
      _label.setVisible(visible);
      _text.setVisible(visible);
    }

    public void setExcluded(boolean excluded)
    {
      ((GridData) _label.getLayoutData()).exclude = excluded;
      ((GridData) _text.getLayoutData()).exclude = excluded;
    }

    public void setEnabled(boolean enabled)
    {
      _label.setEnabled(enabled);
      _text.setEnabled(enabled);
    }
  }

  /**
   * Optional SOCKS proxy form in a 5-column row: checkbox, host label and text, port label and
   * text. Host and port are enabled only while the box is checked.
   */
  static class ProxyEntry
  {

    private final Composite _control;
    private final Button _use_proxy;
    final FormField _hostname;
    final FormField _port;

    ProxyEntry(Composite parent)
    {
      _control = new Composite(parent, SWT.NONE);
      _control.setLayout(new GridLayout(5, false));

      _use_proxy = new Button(_control, SWT.CHECK);
      _use_proxy.setText(TextFactory.getText("ServerMonitorAddDialog.connect_through_socks")); //$NON-NLS-1$

      _hostname = new FormField(_control, "Hostname:", true, 1); //$NON-NLS-1$
      _port = new FormField(_control, "Port:", false, 1); //$NON-NLS-1$

      _port._text.setTextLimit(5);

      // Prefills only from a SOCKS proxy with an InetSocketAddress; NO_PROXY, stored after a
      // direct agent add, leaves the box unchecked.
      InetSocketAddress last_socks_proxy = null;
      if (LAST_PROXY_USED != null
          && LAST_PROXY_USED.type() == Proxy.Type.SOCKS)
        {
          SocketAddress addy = LAST_PROXY_USED.address();
          if (addy instanceof InetSocketAddress)
            {
              last_socks_proxy = (InetSocketAddress) addy;
            }
        }
      if (last_socks_proxy != null)
        {
          _hostname._text.setText(last_socks_proxy.getHostName());
          _port._text.setText(Integer.toString(last_socks_proxy.getPort()));
          _use_proxy.setSelection(true);
        }
      else
        {
          _use_proxy.setSelection(false);
          _hostname.setEnabled(false);
          _port.setEnabled(false);
        }
      _use_proxy.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
          boolean enabled = ((Button) e.widget).getSelection();
          _hostname.setEnabled(enabled);
          _port.setEnabled(enabled);
        }

      });
      _hostname._text.addVerifyListener(CharacterVerifier.HOST_NAME_VERIFIER);
      _port._text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
    }

    public Control getControl()
    {
      return _control;
    }

    public boolean isProxySelected()
    {
      return _use_proxy.getSelection();
    }

    /**
     * Returns null when the box is unchecked. A bad port or blank host sets the dialog error,
     * attaches a one-shot revalidator to that field and throws, which okPressed catches. The port
     * is parsed but not range-checked, so e.g. 70000 makes the InetSocketAddress constructor throw
     * IllegalArgumentException, which okPressed logs and reports because no message was set.
     */
    public InetSocketAddress getProxyAddress(ServerMonitorAddDialog dialog)
    {
      if (!_use_proxy.getSelection())
        {
          return null;
        }
      int port;
      try
        {
          port = Integer.parseInt(_port._text.getText());
        }
      catch (IllegalArgumentException nfe)
        {
          dialog.setErrorMessage(TextFactory.getText("ServerMonitor.invalid_port")); //$NON-NLS-1$
          _port._text.addModifyListener(dialog.new SingleUseRevalidator());
          throw nfe;
        }
      // The host is trimmed, so a host of only spaces counts as empty.
      String host = _hostname._text.getText().trim();
      if (host.length() == 0)
        {
          String msg = TextFactory.getText("ServerMonitor.host_required"); //$NON-NLS-1$
          dialog.setErrorMessage(msg);
          _hostname._text.addModifyListener(dialog.new SingleUseRevalidator());
          throw new IllegalArgumentException(msg);
        }
      return new InetSocketAddress(host, port);
    }
  }

  /**
   * Revalidates the whole dialog on every edit of the field it is attached to.
   */
  class GenericValidator implements ModifyListener
  {
    public void modifyText(ModifyEvent evt)
    {
      validate();
    }
  }

  /**
   * Removes itself after its first event, so each failed OK attaches a listener that fires at most
   * once.
   */
  class SingleUseRevalidator extends GenericValidator
  {
    public void modifyText(ModifyEvent evt)
    {
      super.modifyText(evt);
      ((Text) evt.widget).removeModifyListener(this);
    }
  }

  /**
   * Callback handed to BackgroundConfigurationEnabler: getConfiguration builds and registers the
   * configuration once, and exactly one of monitorEnabled or monitorEnableFailed settles the
   * dialog.
   */
  class BackgroundAddRequest implements BackgroundMonitorEnableRequest
  {
    BackgroundAddRequest(HttpUrl url, String host, int port, Proxy proxy)
    {
      _url = url;
      _host = host;
      _port = port;
      _proxy = proxy;
    }

    /**
     * When a configuration was registered and the cause is exactly MonitorValidationException, it
     * is kept, a warning is shown and this request becomes _added_request. Any other cause removes
     * the configuration, and a failure before registration only shows the error. Controls are
     * re-enabled in every case.
     */
    public void monitorEnableFailed(String message, Exception cause)
    {
      ServerMonitorConfiguration config = _configuration;
      int msg_type = IMessageProvider.ERROR;
      if (config != null)
        {
          // getClass() equality matches that exact class, so subclasses of
          // MonitorValidationException take the removal branch.
          if (cause != null && cause.getClass() == MonitorValidationException.class)
            {
              message = TextFactory.getText("ServerMonitor.added_but_not_enabled",//$NON-NLS-1$
                                            new Object[] { message });
              msg_type = IMessageProvider.WARNING;
              // After this a host edit runs validate, which removes the kept configuration, while
              // OK finishes the add as it stands.
              attachCancellationListener();
            }
          else
            {
              _manager.removeConfiguration(config);
              _configuration = null;
            }
        }
      if (msg_type == IMessageProvider.ERROR)
        {
          // Clears the "adding" information message before the error replaces it.
          ServerMonitorAddDialog.this.restoreDefaultMessage();
          ServerMonitorAddDialog.this.setErrorMessage(message);
        }
      else
        {
          ServerMonitorAddDialog.this.setMessage(message, msg_type);
        }
      ServerMonitorAddDialog.this.setModifiable(true);
    }

    /**
     * Closes the dialog and remembers a non-null proxy; for a direct agent add that is NO_PROXY,
     * which the next ProxyEntry ignores.
     */
    public void monitorEnabled()
    {
      finishAdd();
      if (_proxy != null)
        {
          LAST_PROXY_USED = _proxy;
        }
    }

    /**
     * Builds the configuration once and caches it. A URL gives an HTTP configuration, a non-direct
     * proxy gives a remote agent reached through that proxy by host name, and otherwise the host
     * is resolved here (UnknownHostException on failure). A negative port then gives a Windows
     * configuration, otherwise a direct agent. If registration throws, the cache is reset so a
     * later call builds again.
     */
    public ServerMonitorConfiguration getConfiguration()
                    throws UnknownHostException
    {
      if (_configuration == null)
        {
          if (_url != null)
            {
              _configuration = new HttpServerMonitorConfiguration(_url);
            }
          else if (_proxy != null && _proxy.type() != Proxy.Type.DIRECT)
            {
              // okPressed sets a proxy only for the agent type after the port is checked, so the
              // dialog itself does not reach this throw.
              if (_port < 0)
                {
                  throw new IllegalStateException("Cannot connect to windows monitor via proxy"); //$NON-NLS-1$
                }
              _configuration = new RemoteAgentServerMonitorConfiguration(_host,
                                                                         _port,
                                                                         _proxy);
            }
          else
            {
              InetAddress address = InetAddress.getByName(_host);
              if (_port < 0)
                {
                  _configuration = new WindowsServerMonitorConfiguration(address);
                }
              else
                {
                  _configuration = new RemoteAgentServerMonitorConfiguration(new InetSocketAddress(address,
                                                                                                   _port),
                                                                             _proxy);
                }
            }
          try
            {
              _manager.addConfiguration(_configuration);
            }
          catch (RuntimeException re)
            {
              _configuration = null;
              throw re;
            }
        }
      return _configuration;
    }

    /**
     * The next host edit runs validate, which cancels this kept configuration through
     * _added_request.
     */
    private void attachCancellationListener()
    {
      _host_text.addModifyListener(new SingleUseRevalidator());
      _added_request = this;
    }

    /**
     * Removes this request's configuration from the manager and forgets it.
     */
    void cancelAddConfiguration()
    {
      _manager.removeConfiguration(_configuration);
      _configuration = null;
    }

    private final ServerMonitorConfigurationManager _manager = ServerMonitorConfigurationManager.INSTANCE;
    private final String _host;
    private final int _port;
    private final HttpUrl _url;
    private final Proxy _proxy;
    /**
     * volatile so a value written by getConfiguration on one thread is seen by the callbacks and
     * cancel on another.
     */
    private volatile ServerMonitorConfiguration _configuration = null;
  }

  /**
   * CloudWatch panel body. Shows a dropdown of configured monitoring
   * accounts; on selection runs discovery off the SWT thread and
   * shows checkbox table of running instances; on OK, enables
   * the selected ones as
   * {@link com.dalvinia.servers.CloudWatchServerMonitorConfiguration}.
   */
  class CloudWatchPanel
  {
    //  Keep a monotonic counter so stale async discovery callbacks don't
    //  overwrite the table for the currently selected account. E.g.:
    //    user selects account B while discovery for account A is in
    //    flight and that request resolves after B's. Comparing the
    //    captured generation against `_discoveryGeneration` on the SWT
    //    thread lets us drop the stale response without disturbing
    //    B's displayed table.

    private final Composite _container;
    /**
     * Read-only list of monitoring account names in sorted order; disabled when none are
     * configured.
     */
    private final org.eclipse.swt.widgets.Combo _accountCombo;
    private org.eclipse.swt.widgets.Text _tagFilter;
    private final Composite _tableHost;
    private final org.eclipse.swt.widgets.Label _status;
    /**
     * Filled once at construction by name; if two accounts share a name, the later one read
     * replaces the earlier.
     */
    private final java.util.Map<String, com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration> _accountsByName;
    /**
     * Null while discovery runs and after a discovery that found nothing, which is how OK and the
     * tag filter tell there is no table.
     */
    private com.peltanor.serveranalysis.aws.EC2InstanceSelectionDialog.InstanceTablePicker _picker;
    private java.util.Map<String, com.dalvinia.servers.CloudWatchMonitorService.InstanceDescriptor> _descriptorsById;
    private java.util.List<String> _discoveryWarnings;
    /**
     * Set only when a table has been populated for an account, so OK during discovery reports that
     * nothing is checked.
     */
    private String _currentAccountName;
    /**
     * The account a discovery was last started for, so showing the panel again does not rediscover
     * the same account.
     */
    private String _discoveryStartedFor;
    private volatile int _discoveryGeneration = 0;

    /**
     * Builds a 2-column grid: account label and combo, tag filter label and text, then the table
     * host and status label each spanning both columns. The first account is selected without
     * starting discovery, which begins when the panel becomes visible.
     */
    CloudWatchPanel(Composite parent)
    {
      _container = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout(2, false);
      _container.setLayout(layout);
      _container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

      //  Account selector row
      org.eclipse.swt.widgets.Label accountLabel = new org.eclipse.swt.widgets.Label(_container, SWT.NONE);
      accountLabel.setText(TextFactory.getText("ServerMonitor.cloudwatch_account")); //$NON-NLS-1$

      _accountCombo = new org.eclipse.swt.widgets.Combo(_container, SWT.DROP_DOWN | SWT.READ_ONLY);
      _accountCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

      _accountsByName = loadMonitoringAccounts();
      java.util.List<String> names = new java.util.ArrayList<String>(_accountsByName.keySet());
      java.util.Collections.sort(names);
      for (String n : names)
        {
          _accountCombo.add(n);
        }
      if (!names.isEmpty())
        {
          // A programmatic select does not fire the selection listener, so this alone starts no
          // discovery.
          _accountCombo.select(0);
        }

      // A user pick starts discovery even when the same account is picked again, unlike
      // ensureDiscoveryStarted.
      _accountCombo.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
          {
            int idx = _accountCombo.getSelectionIndex();
            if (idx >= 0)
              {
                onAccountSelected(_accountCombo.getItem(idx));
              }
          }
      });

      //  Tag-filter row - filters the instance table by tag.
      org.eclipse.swt.widgets.Label tagFilterLabel =
        new org.eclipse.swt.widgets.Label(_container, SWT.NONE);
      tagFilterLabel.setText(TextFactory.getText("ServerMonitor.cloudwatch_tag_filter")); //$NON-NLS-1$
      _tagFilter = new org.eclipse.swt.widgets.Text(_container, SWT.BORDER | SWT.SEARCH);
      _tagFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      _tagFilter.setToolTipText(
        TextFactory.getText("ServerMonitor.cloudwatch_tag_filter_tip")); //$NON-NLS-1$
      // Re-filters on every keystroke; before a table exists applyTagFilter returns at once.
      _tagFilter.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
        public void modifyText(org.eclipse.swt.events.ModifyEvent e)
          {
            applyTagFilter();
          }
      });

      //  Table host - replaced by actual table after discovery
      _tableHost = new Composite(_container, SWT.NONE);
      _tableHost.setLayout(new org.eclipse.swt.layout.FillLayout());
      GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
      // Height hint of 200 pixels with a 160-pixel minimum so the table keeps room when the shell
      // is resized.
      tableData.heightHint = 200;
      tableData.minimumHeight = 160;
      _tableHost.setLayoutData(tableData);

      //  Status row - discovery result, errors, etc.
      _status = new org.eclipse.swt.widgets.Label(_container, SWT.NONE);
      _status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
      // With no accounts the combo has no selection, so ensureDiscoveryStarted returns at once and
      // only this message shows.
      if (_accountsByName.isEmpty())
        {
          _status.setText(TextFactory.getText("ServerMonitor.cloudwatch_no_accounts")); //$NON-NLS-1$
          _accountCombo.setEnabled(false);
        }
    }

    /**
     * Excluding the hidden panel frees its grid cells for the host and port rows; showing it
     * starts discovery if it has not started for the selected account.
     */
    void setVisible(boolean visible)
    {
      _container.setVisible(visible);
      ((GridData) _container.getLayoutData()).exclude = !visible;
      if (visible)
        {
          ensureDiscoveryStarted();
        }
    }

    /**
     * Kick off discovery for the currently selected account if one isn't
     * already in flight or complete. Idempotent - safe to call each time
     * the panel is shown.
     */
    void ensureDiscoveryStarted()
    {
      int idx = _accountCombo.getSelectionIndex();
      if (idx < 0)
        {
          return;
        }
      String name = _accountCombo.getItem(idx);
      if (name.equals(_discoveryStartedFor))
        {
          return;
        }
      onAccountSelected(name);
    }

    /**
     * Runs on the UI thread: resets table state, disposes the old table, shows a discovering
     * message and schedules a background job. The job lists instances and, only when none came
     * back, asks which account the credentials belong to. Results or failures are posted back to
     * the UI thread.
     */
    private void onAccountSelected(final String accountName)
    {
      final com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration account =
        _accountsByName.get(accountName);
      // A name missing from the map leaves the panel unchanged.
      if (account == null) return;
      _discoveryStartedFor = accountName;
      _picker = null;
      _currentAccountName = null;
      for (Control child : _tableHost.getChildren())
        {
          child.dispose();
        }
      _tableHost.layout();
      _status.setText(TextFactory.getText("ServerMonitor.cloudwatch_discovering")); //$NON-NLS-1$

      // Each start takes a new number, e.g. account A gets 1 and B gets 2; if A's result arrives
      // after B was picked it sees 1 != 2 and is dropped.
      final int generation = ++_discoveryGeneration;
      final String acctName = accountName;
      //  Results are posted back through the container's Display.
      final org.eclipse.swt.widgets.Display display = _container.getDisplay();
      org.eclipse.core.runtime.jobs.Job job = new org.eclipse.core.runtime.jobs.Job(
                      "Discovering EC2 instances for " + accountName) { //$NON-NLS-1$
        protected org.eclipse.core.runtime.IStatus run(
                        org.eclipse.core.runtime.IProgressMonitor monitor)
          {
            try
              {
                com.dalvinia.servers.CloudWatchMonitorService svc =
                  com.dalvinia.servers.CloudWatchMonitorServiceHolder.get();
                // A missing service is thrown as an Exception so it goes through the same failure
                // status as a discovery error.
                if (svc == null)
                  {
                    throw new Exception("CloudWatch service not available"); //$NON-NLS-1$
                  }
                com.dalvinia.servers.CloudWatchMonitorService.DiscoveryResult result =
                  svc.discoverResourcesForAccount(acctName);
                final java.util.List<com.dalvinia.servers.CloudWatchMonitorService.InstanceDescriptor> descriptors =
                  result.getInstances();
                final java.util.List<String> discoveryWarnings = result.getWarnings();
                //  Identity probe, only needed when discovery came back
                //  empty, so the empty-table message can name the account
                //  the credentials authenticate as.
                final String identity;
                if (descriptors.isEmpty())
                  {
                    String id = null;
                    // A failed identity lookup is only logged; identity stays null and the
                    // empty-table text leaves out the account sentence.
                    try
                      {
                        id = svc.describeCredentialsIdentity(acctName);
                      }
                    catch (Exception idEx)
                      {
                        Debug.log.out("CloudWatch identity lookup failed for " + acctName, idEx); //$NON-NLS-1$
                      }
                    identity = id;
                  }
                else
                  {
                    identity = null;
                  }
                // Posting to a disposed display would throw, so a closed workbench just ends the
                // job.
                if (display.isDisposed()) return org.eclipse.core.runtime.Status.OK_STATUS;
                display.asyncExec(new Runnable() {
                  public void run()
                    {
                      if (generation != _discoveryGeneration) return;
                      // The dialog may have closed while discovery ran, so disposed widgets are
                      // never touched.
                      if (_container.isDisposed()) return;
                      populateInstanceTable(acctName, descriptors, identity, discoveryWarnings);
                    }
                });
              }
            catch (Exception ex)
              {
                Debug.log.out("CloudWatch discovery failed for " + acctName, ex); //$NON-NLS-1$
                if (display.isDisposed()) return org.eclipse.core.runtime.Status.OK_STATUS;
                display.asyncExec(new Runnable() {
                  public void run()
                    {
                      if (generation != _discoveryGeneration) return;
                      if (_container.isDisposed()) return;
                      // When the exception has no message its simple class name fills the
                      // placeholder, e.g. "NullPointerException".
                      _status.setText(TextFactory.getText(
                        "ServerMonitor.cloudwatch_discovery_failed", //$NON-NLS-1$
                        new Object[] { ex.getMessage() == null ? ex.getClass().getSimpleName()
                                                               : ex.getMessage() }));
                    }
                });
              }
            // Always OK, so failures show only in the status label and the log.
            return org.eclipse.core.runtime.Status.OK_STATUS;
          }
      };
      // A system job is not shown in the progress views.
      job.setSystem(true);
      job.schedule();
    }

    /**
     * Runs on the UI thread after a current-generation discovery: replaces the table with an
     * empty-result note or a picker built from one adapter per descriptor, pre-checked from
     * defaultSelectionForAccount. It then either re-applies a filter typed during discovery or
     * shows the discovery warnings.
     */
    private void populateInstanceTable(
                    String accountName,
                    java.util.List<com.dalvinia.servers.CloudWatchMonitorService.InstanceDescriptor> descriptors,
                    String identity,
                    java.util.List<String> discoveryWarnings)
    {
      for (Control child : _tableHost.getChildren())
        {
          child.dispose();
        }
      _currentAccountName = accountName;
      //  Held so the status label can show the discovery warnings.
      _discoveryWarnings = discoveryWarnings;

      if (descriptors.isEmpty())
        {
          _picker = null;
          org.eclipse.swt.widgets.Label empty = new org.eclipse.swt.widgets.Label(
                          _tableHost, SWT.WRAP);
          empty.setText(emptyInstancesMessage(accountName, identity));
        }
      else
        {
          java.util.List<com.peltanor.serveranalysis.aws.EC2ServerAdapter> adapters =
            new java.util.ArrayList<com.peltanor.serveranalysis.aws.EC2ServerAdapter>();
          // Keyed by instance id for the RDS check at commit time; a repeated id keeps the last
          // descriptor.
          _descriptorsById = new java.util.HashMap<String, com.dalvinia.servers.CloudWatchMonitorService.InstanceDescriptor>();
          for (com.dalvinia.servers.CloudWatchMonitorService.InstanceDescriptor d : descriptors)
            {
              com.peltanor.serveranalysis.aws.EC2ServerAdapter a =
                new com.peltanor.serveranalysis.aws.EC2ServerAdapter(d.getInstanceId(), d.getRegion());
              //  Fall back to the display name when the tags carry no
              //  "Name" entry.
              java.util.Map<String, String> tags = new java.util.HashMap<String, String>(d.getTags());
              if (!tags.containsKey("Name")) //$NON-NLS-1$
                {
                  tags.put("Name", d.getDisplayName()); //$NON-NLS-1$
                }
              a.setTags(tags);
              //  RDS rows show their instance type after an "RDS" prefix
              //  in the instanceType column; EC2 rows show the plain
              //  instance type.
              if (d.isRds())
                {
                  // For example an RDS row of type "db.t3.micro" shows "RDS: db.t3.micro", and one
                  // with a null or empty type shows just "RDS".
                  a.setInstanceType("RDS" //$NON-NLS-1$
                                    + (d.getInstanceType() == null || d.getInstanceType().isEmpty()
                                       ? "" : ": " + d.getInstanceType())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
              else
                {
                  a.setInstanceType(d.getInstanceType());
                }
              a.setInstanceState(d.getInstanceState());
              adapters.add(a);
              _descriptorsById.put(d.getInstanceId(), d);
            }
          java.util.List<String> previouslySelected = defaultSelectionForAccount(accountName);
          _picker = com.peltanor.serveranalysis.aws.EC2InstanceSelectionDialog
                          .installInstanceTable(_tableHost, adapters, previouslySelected);
        }
      _tableHost.layout();
      _container.layout();
      // The whole shell is laid out again because the table host's content changed size.
      getShell().layout(true, true);
      //  If the user typed a tag filter before discovery finished,
      //  re-apply it now so the populated table respects it from
      //  the first paint. Otherwise show the normal discovery
      //  status (warnings, etc.).
      if (_tagFilter != null && _picker != null
          && !_tagFilter.getText().trim().isEmpty())
        {
          applyTagFilter();
        }
      else
        {
          showDiscoveryStatus();
        }
    }

    /**
     * Show whatever the most recent discovery reported - the warnings
     * list joined into a single line, or empty if discovery was clean.
     * Cleared when there's nothing to say so the status bar doesn't
     * carry stale messages across account switches.
     */
    private void showDiscoveryStatus()
    {
      // Warnings are joined with two spaces, e.g. ["a", "b"] shows "a  b", and the same text goes
      // into the tooltip for when the label truncates.
      if (_discoveryWarnings != null && !_discoveryWarnings.isEmpty())
        {
          StringBuilder sb = new StringBuilder();
          for (String w : _discoveryWarnings)
            {
              if (sb.length() > 0) sb.append("  "); //$NON-NLS-1$
              sb.append(w);
            }
          _status.setText(sb.toString());
          _status.setToolTipText(sb.toString());
        }
      else
        {
          _status.setText(""); //$NON-NLS-1$
          _status.setToolTipText(null);
        }
    }

    /**
     * Passes the raw term to the picker and shows its match count; whitespace-only terms count as
     * cleared, and the messages quote the trimmed term.
     */
    private void applyTagFilter()
    {
      if (_picker == null) return;
      String term = _tagFilter.getText();
      int matches = _picker.setTagFilter(term);
      if (term.trim().isEmpty())
        {
          //  Clearing the filter - drop back to the normal
          //  discovery/warning status.
          showDiscoveryStatus();
        }
      else if (matches == 0)
        {
          _status.setText(TextFactory.getText(
                          "ServerMonitor.cloudwatch_tag_no_match", //$NON-NLS-1$
                          new Object[] { term.trim() }));
        }
      else
        {
          _status.setText(TextFactory.getText(
                          "ServerMonitor.cloudwatch_tag_match_count", //$NON-NLS-1$
                          new Object[] { Integer.toString(matches), term.trim() }));
        }
    }

    /**
     * Builds the empty-table note: the account's regions as their list text, e.g. "[us-east-1,
     * eu-west-1]", or a generic phrase when none are set, an identity sentence only for a
     * non-empty identity, and a fixed hint.
     */
    private String emptyInstancesMessage(String accountName, String identity)
    {
      com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration account =
        _accountsByName.get(accountName);
      String regions = (account != null && account.getRegions() != null && !account.getRegions().isEmpty())
                       ? account.getRegions().toString() : "the configured region"; //$NON-NLS-1$
      StringBuilder sb = new StringBuilder();
      sb.append("No running EC2 instances were found in region(s) ")
        .append(regions).append(".\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
      if (identity != null && !identity.isEmpty())
        {
          sb.append("These credentials authenticate as AWS account ")
            .append(identity).append(".\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
      sb.append("Check that this account's keys belong to the AWS account that "
                + "owns the instances you want to monitor, and that the region "
                + "is correct. Only running instances are listed."); //$NON-NLS-1$
      return sb.toString();
    }

    /** Pre-seed the picker with instance ids already enabled for this account, so
     *  re-opening the dialog doesn't silently uncheck everything. Falls back to
     *  whatever was stored in the account config if no live CW configs exist yet. */
    private java.util.List<String> defaultSelectionForAccount(String accountName)
    {
      java.util.List<String> existing = new java.util.ArrayList<String>();
      for (com.dalvinia.servers.ServerMonitorConfiguration cfg
           : com.dalvinia.servers.ServerMonitorConfigurationManager.INSTANCE.getConfigurations())
        {
          if (cfg instanceof com.dalvinia.servers.CloudWatchServerMonitorConfiguration
              && accountName.equals(((com.dalvinia.servers.CloudWatchServerMonitorConfiguration) cfg).getAccountName()))
            {
              existing.add(((com.dalvinia.servers.CloudWatchServerMonitorConfiguration) cfg).getInstanceId());
            }
        }
      if (!existing.isEmpty()) return existing;
      com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration account =
        _accountsByName.get(accountName);
      if (account != null && account.getSelectedInstanceIds() != null)
        {
          return account.getSelectedInstanceIds();
        }
      return java.util.Collections.<String>emptyList();
    }

    /**
     * Commit the user's selection. With a tag filter active, adds a
     * single rule-based {@link
     * com.dalvinia.servers.CloudWatchTagRuleServerMonitorConfiguration}
     * for the filter term. Without a filter, commits every checked row as
     * its own static
     * {@link com.dalvinia.servers.CloudWatchServerMonitorConfiguration}
     * (or RDS configuration for RDS rows).
     * If any existing entries belong to a different CloudWatch account,
     * shows a confirmation dialog; on confirm those entries are disabled
     * and removed before the new ones are added. On cancel, the add is
     * aborted so the user can filter / re-select.
     */
    void addSelectedInstances()
    {
      // Null until a discovery result has been shown, including while discovery runs, so OK shows
      // the nothing-checked error.
      if (_currentAccountName == null)
        {
          ServerMonitorAddDialog.this.setErrorMessage(TextFactory.getText(
                          "ServerMonitor.cloudwatch_no_instances_checked")); //$NON-NLS-1$
          return;
        }

      //  Tag-filter mode - produces one tag rule instead of a snapshot
      //  of the currently-matching instances. Takes priority over the
      //  picker: while a tag filter is active the picker's checkboxes
      //  aren't consulted.
      String tagTerm = _tagFilter != null ? _tagFilter.getText().trim() : "";
      if (!tagTerm.isEmpty())
        {
          addTagRule(tagTerm);
          return;
        }

      // A discovery with no instances leaves no picker, so without a tag term there is nothing to
      // add.
      if (_picker == null)
        {
          ServerMonitorAddDialog.this.setErrorMessage(TextFactory.getText(
                          "ServerMonitor.cloudwatch_no_instances_checked")); //$NON-NLS-1$
          return;
        }
      java.util.List<com.peltanor.serveranalysis.aws.EC2ServerAdapter> checked =
        _picker.getCheckedAdapters();
      if (checked.isEmpty())
        {
          ServerMonitorAddDialog.this.setErrorMessage(TextFactory.getText(
                          "ServerMonitor.cloudwatch_no_instances_checked")); //$NON-NLS-1$
          return;
        }

      //  Collect existing CloudWatch configs that belong to a different
      //  account - those would conflict with the new one being added.
      java.util.List<com.dalvinia.servers.ServerMonitorConfiguration> existingFromOtherAccounts =
        new java.util.ArrayList<com.dalvinia.servers.ServerMonitorConfiguration>();
      // Ends as the last conflicting account seen, so the message names one account while the
      // count covers all conflicting entries.
      String otherAccountName = null;
      for (com.dalvinia.servers.ServerMonitorConfiguration cfg
           : com.dalvinia.servers.ServerMonitorConfigurationManager.INSTANCE.getConfigurations())
        {
          String acct = cloudWatchAccountOf(cfg);
          if (acct != null && !_currentAccountName.equals(acct))
            {
              existingFromOtherAccounts.add(cfg);
              otherAccountName = acct;
            }
        }
      if (!existingFromOtherAccounts.isEmpty())
        {
          String message = TextFactory.getText(
                          "ServerMonitor.cloudwatch_account_swap_message", //$NON-NLS-1$
                          new Object[] { Integer.toString(existingFromOtherAccounts.size()),
                                         otherAccountName,
                                         _currentAccountName });
          // A blocking confirm; cancelling returns with nothing removed or added and the dialog
          // still open.
          boolean confirmed = org.eclipse.jface.dialogs.MessageDialog.openConfirm(
                          ServerMonitorAddDialog.this.getShell(),
                          TextFactory.getText("ServerMonitor.cloudwatch_account_swap_title"), //$NON-NLS-1$
                          message);
          if (!confirmed) return;
          for (com.dalvinia.servers.ServerMonitorConfiguration old : existingFromOtherAccounts)
            {
              // Each old entry is disabled before removal from the manager.
              old.disable();
              com.dalvinia.servers.ServerMonitorConfigurationManager.INSTANCE.removeConfiguration(old);
            }
        }

      int added = 0;
      for (com.peltanor.serveranalysis.aws.EC2ServerAdapter adapter : checked)
        {
          //  Rows whose discovered descriptor is RDS get an
          //  RDSServerMonitorConfiguration; all others get a
          //  CloudWatchServerMonitorConfiguration.
          com.dalvinia.servers.ServerMonitorConfiguration cfg;
          com.dalvinia.servers.CloudWatchMonitorService.InstanceDescriptor d =
            _descriptorsById != null ? _descriptorsById.get(adapter.getInstanceId()) : null;
          // Rows with no stored descriptor, or a non-RDS one, get a
          // CloudWatchServerMonitorConfiguration.
          if (d != null && d.isRds())
            {
              cfg = new com.dalvinia.servers.RDSServerMonitorConfiguration(
                              _currentAccountName, adapter.getRegion(),
                              adapter.getInstanceId(), adapter.getDisplayName());
            }
          else
            {
              cfg = new com.dalvinia.servers.CloudWatchServerMonitorConfiguration(
                              _currentAccountName, adapter.getRegion(),
                              adapter.getInstanceId(), adapter.getDisplayName());
            }
          try
            {
              // A false return skips enabling, and an IllegalArgumentException is treated as an
              // entry already present and logged.
              if (com.dalvinia.servers.ServerMonitorConfigurationManager.INSTANCE
                              .addConfiguration(cfg))
                {
                  ++added;
                  try
                    {
                      cfg.enable();
                    }
                  catch (Exception ex)
                    {
                      //  Log and keep going; the added configuration is
                      //  still saved below.
                      Debug.log.out("CloudWatch row failed to enable: " //$NON-NLS-1$
                                      + adapter.getInstanceId(), ex);
                    }
                }
            }
          catch (IllegalArgumentException iae)
            {
              //  Already monitored - log and skip.
              Debug.log.out("CloudWatch row already present: " //$NON-NLS-1$
                              + adapter.getInstanceId(), iae);
            }
        }
      // Saves once after the loop and closes the dialog even when every row was a duplicate or
      // failed to enable.
      com.dalvinia.servers.ServerMonitorConfigurationManager.INSTANCE.saveConfiguration();
      ServerMonitorAddDialog.this.finishAdd();
    }

    /**
     * Applies the same account-swap confirmation as the picker path, then registers one rule for
     * the account and trimmed term, enables it, saves and closes. Cancelling the confirm leaves
     * everything unchanged.
     */
    private void addTagRule(final String term)
    {
      //  Account-swap check mirrors the picker path - if the user has
      //  existing CloudWatch configs under a different account, prompt
      //  before we drop them.
      java.util.List<com.dalvinia.servers.ServerMonitorConfiguration> otherAccount =
        new java.util.ArrayList<com.dalvinia.servers.ServerMonitorConfiguration>();
      String otherAccountName = null;
      for (com.dalvinia.servers.ServerMonitorConfiguration cfg
           : com.dalvinia.servers.ServerMonitorConfigurationManager.INSTANCE.getConfigurations())
        {
          String acct = cloudWatchAccountOf(cfg);
          if (acct != null && !_currentAccountName.equals(acct))
            {
              otherAccount.add(cfg);
              otherAccountName = acct;
            }
        }
      if (!otherAccount.isEmpty())
        {
          String message = TextFactory.getText(
                          "ServerMonitor.cloudwatch_account_swap_message", //$NON-NLS-1$
                          new Object[] { Integer.toString(otherAccount.size()),
                                         otherAccountName,
                                         _currentAccountName });
          boolean confirmed = org.eclipse.jface.dialogs.MessageDialog.openConfirm(
                          ServerMonitorAddDialog.this.getShell(),
                          TextFactory.getText("ServerMonitor.cloudwatch_account_swap_title"), //$NON-NLS-1$
                          message);
          if (!confirmed) return;
          for (com.dalvinia.servers.ServerMonitorConfiguration old : otherAccount)
            {
              old.disable();
              com.dalvinia.servers.ServerMonitorConfigurationManager.INSTANCE.removeConfiguration(old);
            }
        }

      com.dalvinia.servers.CloudWatchTagRuleServerMonitorConfiguration rule =
        new com.dalvinia.servers.CloudWatchTagRuleServerMonitorConfiguration(
                        _currentAccountName, term);
      try
        {
          if (com.dalvinia.servers.ServerMonitorConfigurationManager.INSTANCE
                          .addConfiguration(rule))
            {
              try
                {
                  rule.enable();
                }
              catch (Exception ex)
                {
                  Debug.log.out("CloudWatch tag rule failed to enable: " + term, ex); //$NON-NLS-1$
                }
            }
        }
      catch (IllegalArgumentException iae)
        {
          Debug.log.out("CloudWatch tag rule already present: " + term, iae); //$NON-NLS-1$
        }
      com.dalvinia.servers.ServerMonitorConfigurationManager.INSTANCE.saveConfiguration();
      ServerMonitorAddDialog.this.finishAdd();
    }

    /**
     * Returns the account name for the three CloudWatch-based configuration kinds and null for
     * every other kind, which the swap check then ignores.
     */
    private String cloudWatchAccountOf(com.dalvinia.servers.ServerMonitorConfiguration cfg)
    {
      if (cfg instanceof com.dalvinia.servers.CloudWatchServerMonitorConfiguration)
        return ((com.dalvinia.servers.CloudWatchServerMonitorConfiguration) cfg).getAccountName();
      if (cfg instanceof com.dalvinia.servers.CloudWatchTagRuleServerMonitorConfiguration)
        return ((com.dalvinia.servers.CloudWatchTagRuleServerMonitorConfiguration) cfg).getAccountName();
      if (cfg instanceof com.dalvinia.servers.RDSServerMonitorConfiguration)
        return ((com.dalvinia.servers.RDSServerMonitorConfiguration) cfg).getAccountName();
      return null;
    }

    /**
     * Keeps only monitoring accounts from the stored cloud account list, keyed by name; a read
     * failure is logged and whatever was collected before it is returned, possibly an empty map.
     */
    private java.util.Map<String, com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration>
    loadMonitoringAccounts()
    {
      java.util.Map<String, com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration> out =
        new java.util.HashMap<String, com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration>();
      try
        {
          for (com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration cfg
               : com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration.readConfigurations())
            {
              if (cfg instanceof com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration)
                {
                  out.put(cfg.getName(),
                          (com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration) cfg);
                }
            }
        }
      catch (Exception e)
        {
          Debug.log.out("ServerMonitorAddDialog: failed to read monitoring accounts", e); //$NON-NLS-1$
        }
      return out;
    }
  }
}

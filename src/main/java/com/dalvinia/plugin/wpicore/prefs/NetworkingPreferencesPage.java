/*
 * Builds a preference page that edits hostname resolution, IPv6 address filtering and TLS options,
 * reading them from the SystemProperties singleton and the JVM system properties. createContents
 * builds three groups whose widgets are kept in fields, then refreshSettings copies the current
 * values into those widgets. performDefaults reuses refreshSettings with a freshly constructed
 * SystemProperties and the installed custom VM properties. performOk writes the widget state back
 * to SystemProperties and VmProperties and saves the VM properties, keeping the page open if that
 * save fails. The workbench given to init is used by the help listener and the hosts-file button,
 * and dispose clears it.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.configuration.OpenHostFileActionDelegate;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.events.ControlEnableSynchronizer;
import com.dalvinia.swt.events.SingleChangeControlVisibilitySynchronizer;
import com.dalvinia.util.Duration;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.vm.VmProperties;

import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the subset of fundamental networking settings.
 */
public class NetworkingPreferencesPage
	extends org.eclipse.jface.preference.PreferencePage
	implements IWorkbenchPreferencePage
{
    public NetworkingPreferencesPage()
    {
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png")); //$NON-NLS-1$
    }

	@Override
	public void createControl(Composite parent)
	{
		// super.createControl must run first, because getControl returns the page control only
		// after it has been created.
		super.createControl(parent);
		getControl().addHelpListener(
			new HelpListener()
			{				
				public void helpRequested(HelpEvent e)
				{
					// Relies on _workbench, which init sets before the page is shown.
					_workbench.getHelpSystem().displayHelpResource(WpiCore.getHelpHref("Networking_Settings.htm")); //$NON-NLS-1$
				}
			});
	}
	
    @Override
	protected Control createContents(Composite parent)
    {
		Composite page = new Composite(parent, SWT.NONE);
		
		BorderLayout pagelayout = new BorderLayout();
		page.setLayout(pagelayout);

		// heading
		Label heading = new Label(page, SWT.NONE);
		heading.setText(TextFactory.getText("http_browser_only_feature")); //$NON-NLS-1$
		heading.setLayoutData(BorderLayout.NORTH);
		
		Composite groups = new Composite(page, SWT.NONE);
		groups.setLayoutData(BorderLayout.CENTER);

		RowLayout grouplayout = new RowLayout(SWT.VERTICAL);
		// With fill set on a vertical RowLayout, every group in the column gets the same width.
		grouplayout.fill = true;
		groups.setLayout(grouplayout);
		
		createHostnameGroup(groups);
		createIpProtocolGroup(groups);
		// The SSL group must exist before the restart listener below, which attaches to
		// _disable_tls_sni_button and _tls_security created there.
		createSSLGroup(groups);
		
		_restart_label = new Label(page, SWT.NONE);
		_restart_label.setText(TextFactory.getText("PreferencePage.restart_app_and_engines")); //$NON-NLS-1$
		_restart_label.setVisible(false);
		_restart_label.setLayoutData(BorderLayout.SOUTH);
		// Only the SNI checkbox and the TLS renegotiation combo are wired to this listener, so
		// only those two controls affect the hidden restart label.
		SingleChangeControlVisibilitySynchronizer restartlistener = new SingleChangeControlVisibilitySynchronizer(_restart_label, true);
		_disable_tls_sni_button.addListener(SWT.Selection, restartlistener);
		_tls_security.addListener(SWT.Selection, restartlistener);

		// Runs after every group is built, because refreshSettings dereferences every widget
		// field.
		refreshSettings(SystemProperties.getInstance(), System.getProperties());

		return page;
    }
    
    private Control createHostnameGroup(Composite parent)
    {
		Group group = new Group(parent, SWT.NONE);
		group.setText(TextFactory.getText("NetworkingPreferencePage.hostname_group")); //$NON-NLS-1$
		group.setLayout(new GridLayout(2, false));
		
		// default TTL
		_enable_default_ttl = new Button(group, SWT.CHECK);
		_enable_default_ttl.setText(TextFactory.getText("NetworkingPreferencePage.default_ttl")); //$NON-NLS-1$
		_enable_default_ttl.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		_default_ttl = new DurationWidget(group, SWT.NONE);
		_default_ttl.setMinimumScalarValue(1);
		_default_ttl.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		// refreshSettings also sets this widget's enabled state directly, because a programmatic
		// setSelection in SWT raises no Selection event for a synchronizer to react to.
		ControlEnableSynchronizer.synchronize(_enable_default_ttl, _default_ttl, false);
		
		// per-VU cache
		GridDataFactory buttonlayoutdata = GridDataFactory.createFrom(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
		_enable_vu_cache = new Button(group, SWT.CHECK);
		_enable_vu_cache.setText(TextFactory.getText("NetworkingPreferencePage.enable_pervu_cache")); //$NON-NLS-1$
		_enable_vu_cache.setLayoutData(buttonlayoutdata.create());
		
		// dns lb
		_enable_load_balancing = new Button(group, SWT.CHECK);
		_enable_load_balancing.setText(TextFactory.getText("NetworkingPreferencePage.dnsloadbalancing")); //$NON-NLS-1$
		GridData lb_layout_data = buttonlayoutdata.create();
		// The extra 15 pixels indent this checkbox under the per-VU cache checkbox it depends on.
		lb_layout_data.horizontalIndent += 15;
		_enable_load_balancing.setLayoutData(lb_layout_data);
		ControlEnableSynchronizer.synchronize(_enable_vu_cache, _enable_load_balancing, false);

		// vucache recheck dns
		_enable_vucache_recheck = new Button(group, SWT.CHECK);
		_enable_vucache_recheck.setText(TextFactory.getText("NetworkingPreferencePage.pervu_cache_recheck")); //$NON-NLS-1$
		_enable_vucache_recheck.setLayoutData(buttonlayoutdata.create());
		Listener vucheck_synchronizer =
			new Listener()
			{
				public void handleEvent(Event event)
				{
					// The recheck option is enabled only when both boxes are checked. For example,
					// with TTL on and the per-VU cache off, it is disabled. The listener is
					// registered on both boxes so that either change re-evaluates it.
					_enable_vucache_recheck.setEnabled(_enable_default_ttl.getSelection() && _enable_vu_cache.getSelection());
				}
			};
		_enable_default_ttl.addListener(SWT.Selection, vucheck_synchronizer);
		_enable_vu_cache.addListener(SWT.Selection, vucheck_synchronizer);
		
		// max ip attempts
		Label max_ip_attempt_label = new Label(group, SWT.NONE);
		max_ip_attempt_label.setText(TextFactory.getText("NetworkingPreferencePage.max_ip_attempts")); //$NON-NLS-1$
		max_ip_attempt_label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		_max_ip_attempts_per_hostname = new Spinner(group, SWT.BORDER);
		// At least one IP attempt per hostname is required.
		_max_ip_attempts_per_hostname.setMinimum(1);
		_max_ip_attempts_per_hostname.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		Button opencustom = new Button(group, SWT.PUSH);
		opencustom.setText(TextFactory.getText("NetworkingPreferencePage.openhosts")); //$NON-NLS-1$
		GridData openbuttondata = new GridData(GridData.END, GridData.CENTER, false, false, 2, 1);
		openbuttondata.verticalIndent += 10;
		opencustom.setLayoutData(openbuttondata);
		opencustom.addSelectionListener(
			new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// open the hosts file on the shell of the dialog holding this button
					final Shell current_dialog = ((Control)e.widget).getShell();
					// A SameShellProvider on the clicked button's shell parents whatever the
					// hosts-file action opens to the preferences dialog, rather than the workbench
					// window.
					OpenHostFileActionDelegate.openOn(_workbench.getActiveWorkbenchWindow(), new SameShellProvider(current_dialog));
				}
			});

		return group;
    }
    
	private Control createIpProtocolGroup(Composite parent)
	{
		Group group = new Group(parent, SWT.NONE);
		group.setText(TextFactory.getText("NetworkingPreferencePage.ip_protocol_group")); //$NON-NLS-1$
		group.setLayout(new GridLayout(2, false));
		
		Label ip6lbl = new Label(group, SWT.NONE);
		ip6lbl.setText(TextFactory.getText("PreferencePage.ip6hosts")); //$NON-NLS-1$
		ip6lbl.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		
		_ip6_filter = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		_ip6_filter.setItems(TextFactory.getTextForAll(new String[] { "Automatic", "PreferencePage.ip6hosts.filter", "PreferencePage.ip6hosts.allow" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		_ip6_filter.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		
		return group;
	}
	
	private Control createSSLGroup(Composite parent)
	{
		Group group = new Group(parent, 1);
		group.setText(TextFactory.getText("NetworkingPreferencePage.tls_ssl_group")); //$NON-NLS-1$
		group.setLayout(new GridLayout(2, false));

		// strict ssl checks
		_strict_ssl_button = new Button(group, SWT.CHECK);
		_strict_ssl_button.setText(TextFactory.getText("PreferencePage.strictssl")); //$NON-NLS-1$
		_strict_ssl_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.FILL, false, false, 2, 1));
		
		// disable SNI
		_disable_tls_sni_button = new Button(group, SWT.CHECK);
		_disable_tls_sni_button.setText(TextFactory.getText("PreferencePage.disablesni")); //$NON-NLS-1$
		// Enabled only when the running VM reports SNI support; otherwise the checkbox still shows
		// its value but cannot be changed.
		_disable_tls_sni_button.setEnabled(VmProperties.isSNISupported());
		_disable_tls_sni_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.FILL, false, false, 2, 1));
		
		Label tlsrenegolbl = new Label(group, SWT.NONE);
		tlsrenegolbl.setText(TextFactory.getText("PreferencePage.tlsrenego")); //$NON-NLS-1$
		tlsrenegolbl.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		
		_tls_security = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Item positions 0, 1 and 2 are the indexes that getTlsRenegotationSecuritySelectionIndex
		// returns and that performOk turns back into two VM properties.
		_tls_security.setItems(TextFactory.getTextForAll(new String[] { "PreferencePage.tlsrenego.strict", "PreferencePage.tlsrenego.interop", "PreferencePage.tlsrenego.insecure" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		_tls_security.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));

		return group;
	}
	
	/**
	 * Maps the tri-state setting to combo indexes: null to 0 (Automatic), true to 1 and false to
	 * 2. getIp6FilterSelection reverses this mapping.
	 */
	private static int getIp6FilterSelectionIndex(SystemProperties props)
	{
		Boolean filter = props.getFilterIp6Addresses();
		if(filter == null)
		{
			return 0;
		}
		else if(filter)
		{
			return 1;
		}
		else
		{
			return 2;
		}
	}
	
	private Boolean getIp6FilterSelection()
	{
		// Index 0, or -1 when nothing is selected, falls through to null, meaning automatic.
		switch(_ip6_filter.getSelectionIndex())
		{
			case 1:
				return Boolean.TRUE;
			case 2:
				return Boolean.FALSE;
		}
		return null;
	}

	/**
	 * Combines two JSSE flags, with unsafe defaulting to false and legacy hello to true. Both
	 * flags false gives 0. Unsafe false with legacy hello true gives 1, which is also the result
	 * when neither property is set. Both true gives 2. Unsafe true with legacy hello false matches
	 * no item, so it gives -1.
	 */
	private static int getTlsRenegotationSecuritySelectionIndex(Properties props)
	{
		boolean unsafe = Boolean.parseBoolean(props.getProperty("sun.security.ssl.allowUnsafeRenegotiation", "false")); //$NON-NLS-1$ //$NON-NLS-2$
		boolean legacyhello = Boolean.parseBoolean(props.getProperty("sun.security.ssl.allowLegacyHelloMessages", "true")); //$NON-NLS-1$ //$NON-NLS-2$
		
		if(unsafe)
		{
			if(!legacyhello)
			{
				return -1;
			}
			return 2;
		}
		else if(legacyhello)
		{
			return 1;
		}
		return 0;
	}

	@Override
	public boolean performOk()
	{
		SystemProperties sysprops = SystemProperties.getInstance();
		// A null TTL is stored when the checkbox is off, so no default lookup TTL is set.
		Duration ttl = null;
		if(_enable_default_ttl.getSelection())
		{
			ttl = _default_ttl.getSelection();
		}
		sysprops.setHostnameLookupTTL(ttl);
		sysprops.setPerVuHostnameCache(_enable_vu_cache.getSelection());
		sysprops.setPerVuHostnameCacheCheckExpirations(_enable_vucache_recheck.getSelection());
		sysprops.setHostnameLoadBalancing(_enable_load_balancing.getSelection());
		sysprops.setMaxIpConnectionAttemptsPerHostname(_max_ip_attempts_per_hostname.getSelection());
		sysprops.setFilterIp6Addresses(getIp6FilterSelection());
		sysprops.setStrictSslSecurityChecks(_strict_ssl_button.getSelection());
		
		VmProperties vmprops = VmProperties.getInstance();
		// Inverted, because the checkbox disables SNI while the property enables it.
		vmprops.setProperty("jsse.enableSNIExtension", !_disable_tls_sni_button.getSelection()); //$NON-NLS-1$
		
		int tlsrenegosec = _tls_security.getSelectionIndex();
		// A -1 selection writes neither property. Otherwise index 0 sets both false, 1 sets only
		// legacy hello true, and 2 sets both true, which matches the read mapping.
		if(tlsrenegosec >= 0)
		{
			vmprops.setProperty("sun.security.ssl.allowLegacyHelloMessages", tlsrenegosec >= 1); //$NON-NLS-1$
			vmprops.setProperty("sun.security.ssl.allowUnsafeRenegotiation", tlsrenegosec >= 2); //$NON-NLS-1$
		}

		// save VM properties
		try
		{
			// The SystemProperties setters above have already run by this point; only the VM
			// properties depend on this save.
			vmprops.saveCustomProperties();
		}
		catch (IOException ex)
		{
			Debug.log.out("NetworkingPreferencesPage.performOK() - unable to save VM startup properties", ex); //$NON-NLS-1$
			ErrorDialog.openError(getShell(), null, TextFactory.getText("PreferencePage.saveerror"), new Status(IStatus.ERROR, "com.dalvinia.wpicore", ExceptionUtils.getMessageForUser(ex), ex));  //$NON-NLS-1$ //$NON-NLS-2$
			// Returning false keeps the preference dialog open after the error has been shown.
			return false;
		}

		return super.performOk();
	}

	private void refreshSettings(SystemProperties sysprops, Properties vmprops)
	{
		Duration ttl = sysprops.getHostnameLookupTTL();
		boolean hasttl = ttl != null;
		_enable_default_ttl.setSelection(hasttl);
		_default_ttl.setEnabled(hasttl);
		// When no TTL is set, the widget shows HOSTNAME_LOOKUP_DEFAULT_TTL, so checking the box
		// starts from that value rather than an empty one.
		_default_ttl.setSelection(hasttl ? ttl : SystemProperties.HOSTNAME_LOOKUP_DEFAULT_TTL);

		boolean pervucache = sysprops.getPerVuHostnameCache();
		_enable_vu_cache.setSelection(pervucache);
		_enable_load_balancing.setSelection(sysprops.getHostnameLoadBalancing());
		// Enabled states are set here explicitly, for the same reason as at creation: setSelection
		// does not fire the synchronizer listeners.
		_enable_load_balancing.setEnabled(pervucache);
		
		_enable_vucache_recheck.setSelection(sysprops.getPerVuHostnameCacheCheckExpirations());
		// Mirrors the recheck listener: the checkbox is enabled only when the per-VU cache and a
		// TTL are both present.
		_enable_vucache_recheck.setEnabled(pervucache & hasttl);

		_max_ip_attempts_per_hostname.setSelection(sysprops.getMaxIpConnectionAttemptsPerHostname());
		
		_ip6_filter.select(getIp6FilterSelectionIndex(sysprops));
		
		_strict_ssl_button.setSelection(sysprops.willUseStrictSslSecurityChecks());
		// The checkbox is the inverse of the SNI-enabled state read from the given properties.
		_disable_tls_sni_button.setSelection(!VmProperties.isSNIEnabled(vmprops));
		_tls_security.select(getTlsRenegotationSecuritySelectionIndex(vmprops));
	}
	
	@Override
	protected void performDefaults()
	{
		// A new instance is used instead of the singleton, so resetting only changes the widgets;
		// nothing is stored until performOk.
		SystemProperties resetprops = new SystemProperties();
		
		// VM defaults come from the installed custom properties rather than the live System
		// properties used at creation.
		refreshSettings(resetprops, VmProperties.getInstance().peekInstalledCustomProperties());
		
		super.performDefaults();
	}

	public void init(IWorkbench o_workbench)
	{
		_workbench = o_workbench;
	}

	@Override
	public void dispose()
	{
		// Drops the workbench reference set in init; the help listener and hosts button need it,
		// so they must not run after dispose.
		_workbench = null;
		
		super.dispose();
	}

	@Override
	protected void contributeButtons(Composite buttonbar)
	{
		// Added before super.contributeButtons, so Help sits first in the bar, and its horizontal
		// grab pushes the standard buttons to the right.
		Button help = new Button(buttonbar, SWT.PUSH);
		help.setText(IDialogConstants.HELP_LABEL);
		help.addSelectionListener(
			new SelectionAdapter()
			{				
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					performHelp();
				}
			});
		help.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false));
		((GridLayout)buttonbar.getLayout()).numColumns++;

		super.contributeButtons(buttonbar);
	}

	/**
	 * All widget fields are assigned in the create methods, so they are null until createContents
	 * runs; refreshSettings and performOk both depend on them.
	 */
	Button _enable_vu_cache;
	Button _enable_default_ttl;
	Button _enable_load_balancing;
	Button _enable_vucache_recheck;
	private Spinner _max_ip_attempts_per_hostname;
	private Button _strict_ssl_button;
	private Button _disable_tls_sni_button;
	private Combo _ip6_filter;
	private Combo _tls_security;
	private DurationWidget _default_ttl;

	Label _restart_label;
	IWorkbench _workbench;
}

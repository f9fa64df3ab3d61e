/*
 * Builds a collapsible "Advanced" section that edits three network settings: whether SNI is used,
 * which SSL/TLS protocol is tried first, and an optional socket receive window size. The same
 * controls can edit either a single HTTPTestCase or the global recording SystemProperties. The
 * matching init overload copies values into the widgets, and the matching apply overload writes
 * them back. getControl hands the section to the caller for layout. The protocol list is built
 * once, at construction, from the installed security providers.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.events.ControlEnableSynchronizer;
import com.dalvinia.swt.events.SectionLayoutCollapser;
import com.dalvinia.util.StringUtils;
import com.dalvinia.vm.VmProperties;

import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.Security;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;

public class AdvancedNetworkingSettingsViewer
{
	private final Section _control;
	private final Button _use_sni_button;
	private final Combo _ssl_protocols;

	private final Button _override_tcp_window_button;
	private final Spinner _tcp_window_spinner;
	
	public AdvancedNetworkingSettingsViewer(Composite parent)
	{
		_control = new Section(parent, ExpandableComposite.TWISTIE);
		_control.setText(TextFactory.getText("Advanced"));
		Composite advctrls = new Composite(_control, SWT.NONE);
		_control.setClient(advctrls);
		advctrls.setLayout(new GridLayout(2, false));
		// GridData only works under a GridLayout, so the parent is expected to use a GridLayout;
		// the section spans two of its columns.
		_control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		_control.addExpansionListener(SectionLayoutCollapser.INSTANCE);
		
		Group sslsettings = new Group(advctrls, SWT.NONE);
		sslsettings.setText(TextFactory.getText("SSL/TLS"));
		sslsettings.setLayout(new GridLayout(2, false));
		sslsettings.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		
		_use_sni_button = new Button(sslsettings, SWT.CHECK);
		_use_sni_button.setText(TextFactory.getText("sni.enable"));
		_use_sni_button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		// When the VM reports no SNI support the checkbox is disabled, but init still sets its
		// selection and apply still reads it.
		_use_sni_button.setEnabled(VmProperties.isSNIEnabled());
		
		Label protocol_lbl = new Label(sslsettings, SWT.NONE);
		protocol_lbl.setText(TextFactory.getText("initial_ssl_protocol"));
		protocol_lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		_ssl_protocols = new Combo(sslsettings, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		// Items are fixed here; setSslProtocol can only select among them or pass through a
		// configured name.
		_ssl_protocols.setItems(getRegisteredSslProtocols());
		_ssl_protocols.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		_override_tcp_window_button = new Button(advctrls, SWT.CHECK);
		_override_tcp_window_button.setText(TextFactory.getText("AdvancedNetworkingSettingsViewer.sock_recv_override"));
		_override_tcp_window_button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		_tcp_window_spinner = new Spinner(advctrls, SWT.BORDER);
		_tcp_window_spinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// Keeps the spinner's enabled state following the override checkbox as the user toggles
		// it; initSocketReceiveOverride also sets it directly when loading values.
		ControlEnableSynchronizer.synchronize(_override_tcp_window_button, _tcp_window_spinner, false);
	}

	/**
	 * Scans every service of every installed provider and keeps the algorithm names whose type is
	 * SSLContext. The case-insensitive TreeSet both sorts the names and merges duplicates, so a
	 * "TLSv1.2" offered by two providers appears once.
	 */
	private static String[] getRegisteredSslProtocols()
	{
		Set<String> protocol_names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		
		for(Provider provider : Security.getProviders())
			for(Provider.Service service : provider.getServices())
				if ("SSLContext".equalsIgnoreCase(service.getType()))
					protocol_names.add(service.getAlgorithm());
		
		// Drops the "Default" context so only named protocols are offered; because the set ignores
		// case, "default" would be removed as well.
		protocol_names.remove("Default");
		return protocol_names.toArray(StringUtils.EMPTY_STRING_ARRAY);
	}

	/**
	 * Shows the protocol name as the provider registers it, which can differ from the stored name
	 * in letter case. Security.getProviders returns null when no provider supports the filter, and
	 * it throws InvalidParameterException for a malformed filter; both cases end in the fallback
	 * at the bottom.
	 */
	private void setSslProtocol(final String protocol)
	{
		try
		{
			final Provider[] providers = Security.getProviders("SSLContext." + protocol);
			if (providers != null)
			{
				for(Provider provider : providers)
				{
					// The first provider that returns a service wins; a provider that was listed
					// but returns no service is logged, and the loop moves on to the next one.
					Provider.Service service = provider.getService("SSLContext", protocol);
					if (service != null)
					{
						_ssl_protocols.setText(service.getAlgorithm());
						// Returning here keeps the fallback below from overwriting the provider's
						// spelling.
						return;
					}
					else
					{
						// A fresh exception is passed only so the log records a stack trace.
						Debug.log.out("Provider failed to return registered service for " + protocol, new IllegalStateException());
					}
				}
			}
			Debug.log.out("AdvancedNetworkingSettingsViewer.setSslProtocol - missing security algorithm? " + protocol);
		}
		catch(InvalidParameterException ipe) { Debug.log.out("AdvancedNetworkingSettingsViewer.setSslProtocol -", ipe); }
		
		// if we reached here, either the configured protocol is not valid for this JVM or not recognized (for some reason?)
		_ssl_protocols.setText(protocol);
	}
	
	/**
	 * Loads the per-test-case values into the controls.
	 */
	public void init(HTTPTestCase testcase)
	{
		_use_sni_button.setSelection(testcase.getUseSNI());
		setSslProtocol(testcase.getSslConnectionPreferences().getProtocol());
		initSocketReceiveOverride(testcase.getSocketReceiveBufferSize());
	}

	/**
	 * Loads the global recording preferences into the controls.
	 */
	public void init(SystemProperties props)
	{
		_use_sni_button.setSelection(props.useSNIDuringRecording());
		setSslProtocol(props.getRecordingSslProtocolPreference());
		initSocketReceiveOverride(props.getRecordingSocketReceiveWindowOverride());
	}
	
	/**
	 * A size of 0 or less means no override. For example, 0 clears the checkbox and leaves the
	 * spinner disabled, showing 65535 as a starting value. A size of 262144 ticks the checkbox and
	 * enables the spinner at 262144.
	 */
	private void initSocketReceiveOverride(int socket_recv_size)
	{
		boolean isoverride = socket_recv_size > 0;
		_override_tcp_window_button.setSelection(isoverride);
		_tcp_window_spinner.setEnabled(isoverride);
		if (!isoverride)
			socket_recv_size = 65535;
		
		// Range 0 to 1073741823 with no decimal digits, a step of 1 and a page step of 1024.
		_tcp_window_spinner.setValues(socket_recv_size, 0, 1073741823, 0, 1, 1024);
	}
	
	/**
	 * Returns 0 when the checkbox is cleared, the same "no override" encoding
	 * initSocketReceiveOverride reads, so an init followed by an apply keeps the value.
	 */
	private int getSocketReceiveWindowSize()
	{
		if (!_override_tcp_window_button.getSelection())
			return 0;
		return _tcp_window_spinner.getSelection();
	}
	
	/**
	 * Writes the controls back into the test case; an empty protocol selection leaves the stored
	 * protocol unchanged.
	 */
	public void apply(HTTPTestCase testcase)
	{
		testcase.setUseSNI(_use_sni_button.getSelection());
		String protocol = getSelectedSslProtocol();
		if (protocol != null)
			testcase.getSslConnectionPreferences().setProtocol(protocol);
		testcase.setSocketReceiveBufferSize(getSocketReceiveWindowSize());
	}

	/**
	 * Same as the test case overload, but writes into the recording preferences.
	 */
	public void apply(SystemProperties props)
	{
		props.setUseSNIDuringRecording(_use_sni_button.getSelection());
		String protocol = getSelectedSslProtocol();
		if (protocol != null)
			props.setRecordingSslProtocolPreference(protocol);
		props.setRecordingSocketReceiveWindowOverride(getSocketReceiveWindowSize());
	}

	/**
	 * Maps an empty combo to null, which the apply methods treat as "keep the existing protocol".
	 */
	private String getSelectedSslProtocol()
	{
		String txt = _ssl_protocols.getText();
		if (txt.length() == 0)
			return null;
		else
			return txt;
	}
	
	public Control getControl()
	{
		return _control;
	}
}

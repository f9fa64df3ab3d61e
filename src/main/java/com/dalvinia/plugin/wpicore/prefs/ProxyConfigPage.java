/*
 * Shows the proxy configuration page, with a ProxySettingsEditor under the inherited header and a
 * VPN override checkbox where the details separator would be. Apply, OK and Defaults each go to
 * the editor. OK and Defaults also handle the checkbox, whose value reaches
 * ProxyConfigurationManager only on OK.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.editors.proxy.ProxySettingsEditor;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ProxyConfigPage extends WPPreferencePage implements IWorkbenchPreferencePage
	{

		public ProxyConfigPage()
			{
				setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
				setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
			}

		@Override
		protected Control createContents(Composite parent)
		{
			// The inherited createContents fills in topLabel and the main composite returned
			// below, but the editor itself is built directly on parent.
			super.createContents(parent);			
			topLabel.setText(TextFactory.getText("Proxy_configurations"));

			pref_widget = new ProxySettingsEditor(this, parent);
			pref_widget.initialize("com.dalvinia.analyzer.help.proxy_prefs_help");
			
			// link the editor to this page
			pref_widget.setPage(this);
			return getMainComposite();
		}
		
		protected void performApply()
		{
			pref_widget.apply();
		}

		/**
		 * Saves the VPN override first and then applies the editor with warnings suppressed; this
		 * method and performDefaults both use the checkbox created in createDetailsSeparator.
		 */
		public boolean performOk()
		{
			ProxyConfigurationManager.getInstance().setDetectRemoteAndOverrideDefaultConfiguration(_override_with_vpns.getSelection());
			pref_widget.setShowWarnings(false);
			pref_widget.apply();
			return true;
		}

		/**
		 * Overrides okPressed with no action; saving is done in performOk.
		 */
		@Override
		public void okPressed()
		{
			
		}
		
		protected void performDefaults()
		{
			_override_with_vpns.setSelection(true);
			pref_widget.setDefaults();			
		}
		
		
		private PreferenceWidget pref_widget = null;
		private Button _override_with_vpns;

		@Override
		protected Control createDetailsSeparator(Composite parent)
		{
			Composite ctrl = new Composite(parent, SWT.NONE);
			ctrl.setLayout(new RowLayout(SWT.HORIZONTAL));
			_override_with_vpns = new Button(ctrl, SWT.CHECK);
			_override_with_vpns.setText(TextFactory.getText("ProxyConfigPage.override_with_vpns"));
			_override_with_vpns.setSelection(ProxyConfigurationManager.getInstance().getDetectRemoteAndOverrideDefaultConfiguration());
			// The checkbox shows the stored setting but can be edited only when the system exposes
			// a network configuration lookup.
			_override_with_vpns.setEnabled(SystemFactory.getInstance().getSystem().getNetworkConfigLookup()!=null);
			return ctrl;
		}
	}

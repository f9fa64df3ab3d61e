/*
 * Shows the license management page, which builds a LicenseSettingsEditor for a LicenseRule but
 * keeps it collapsed out of the layout, and puts an update button where the details separator
 * would be. The update button sends the user to the portal preference page when no portal
 * credentials are stored. Otherwise it starts a license update whose install callback refreshes
 * the hidden editor.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.plugin.wpicore.prefs.license.ApplicableLicenseRule;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseRule;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseSettingsEditor;
import com.dalvinia.plugin.wpicore.privilege.LicenseInstallListener;
import com.dalvinia.plugin.wpicore.privilege.LicenseUpgradeChecker;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncProxy;

import java.util.Collection;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class PrivilegePreferencePage extends WPPreferencePage implements IWorkbenchPreferencePage
	{

		private PreferenceWidget pref_widget;

		public PrivilegePreferencePage()
			{
				// Uses the controller license rule as the default rule.
				this(ApplicableLicenseRule.getControllerLicenseRule());
			}

		/**
		 * Applies the editor's settings with warnings suppressed; if createContents has not run
		 * yet, pref_widget is null and nothing happens.
		 */
		public void okPressed()
		{
			if (pref_widget != null)
			{
				pref_widget.setShowWarnings(false);
				pref_widget.applyPressed();
			}
		}
		
		private final LicenseRule _license_rule;
		/**
		 * A null rule fails at once with a NullPointerException naming "rule", instead of failing
		 * later when the editor is built.
		 */
		public PrivilegePreferencePage(LicenseRule rule)
			{
				if (rule == null)
				{
					throw new NullPointerException("rule");
				}
				_license_rule = rule;
				setPreferenceStore(WpiCore.getDefault().getPreferenceStore());
				setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
				noDefaultAndApplyButton();
			}

		public static final String ID = "com.dalvinia.plugin.wpicore.prefs.privilege";
		@Override
		protected Control createContents(Composite parent)
			{
				// The inherited createContents provides topLabel and the composite the editor is
				// placed in.
				Control result = super.createContents(parent);
				topLabel.setText(TextFactory.getText("PrivledgePreferencePage.description"));


				pref_widget = new LicenseSettingsEditor(this, (Composite) result, _license_rule);
				pref_widget.initialize("com.dalvinia.analyzer.help.license_mgmt");

				// collapse pref_widget
				GridData hideme = new GridData();
				// With exclude set, the grid layout skips the editor; together with
				// setVisible(false) and a zero size, the editor stays built and initialized but
				// takes no room on the page.
				hideme.exclude = true;
				pref_widget.setVisible(false);
				pref_widget.setSize(0, 0);
				pref_widget.setLayoutData(hideme);

				mySubclass = this;
				return result;
			}

		/**
		 * Install callback that refreshes the editor; the cast holds because createContents always
		 * sets pref_widget to a LicenseSettingsEditor.
		 */
		class LicenseRefresher implements LicenseInstallListener
		{

			public void licensesInstalled(Collection<String> serials)
				{
					((LicenseSettingsEditor) pref_widget).refresh();
				}

		}

		@Override
		protected Control createDetailsSeparator(Composite parent)
			{
				// The incoming parent is replaced by a new horizontal row composite, and that row
				// is returned in place of the separator.
				parent = new Composite(parent, 0);
				parent.setLayout(new RowLayout(SWT.HORIZONTAL));
				Button updates = new Button(parent, SWT.PUSH);
				updates.setText(TextFactory.getText("PriviledgePreferencePage.button.update"));
				updates.addSelectionListener(new SelectionAdapter()
				{
					@Override
					public void widgetSelected(SelectionEvent e)
					{
						FixedIdentity id = SystemProperties.getInstance().getPortalCredentials();
						if (id == null)
						{
							// When no portal credentials are stored, the user sees a message, and
							// the portal page opens only if the container is a workbench
							// preference container.
							MessageDialog.openInformation(PrivilegePreferencePage.this.getShell(),
									TextFactory.getText("PriviledgePreferencePage.update.account_required.title"),
									TextFactory.getText("PriviledgePreferencePage.update.account_required.message"));
							
							IPreferencePageContainer container = PrivilegePreferencePage.this.getContainer();
							if (container instanceof IWorkbenchPreferenceContainer)
							{
								((IWorkbenchPreferenceContainer) container).openPage("com.dalvinia.plugin.wpicore.prefs.portal", null);
							}							
						}
						else
						{
							// The refresher is wrapped by AsyncProxy against the clicked button as
							// a LicenseInstallListener before it goes to the update checker.
							LicenseUpgradeChecker.findAndInstallUpdates(PrivilegePreferencePage.this.getShell(),
									new NewPortalClientAccessor(id), AsyncProxy.createUndisposedAsyncProxy(e.widget,
											new LicenseRefresher(), LicenseInstallListener.class));	
						}
					}
				});
				return parent;
			}
	}

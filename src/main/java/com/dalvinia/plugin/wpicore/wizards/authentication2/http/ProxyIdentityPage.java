/*
 * Lets the user confirm or edit the credentials a proxy needs, prefilled from either the identity
 * seen in recorded traffic or the globally configured proxy credentials. Whichever control path
 * the page uses, toolkit form or plain composite, it builds the same identity editor. Each edit
 * revalidates the identity against the analysis's dominant authentication scheme to set page
 * completion. On finish, the editor's identity is written into the global proxy settings and the
 * proxy configuration is saved; a save failure is logged and shown in an error dialog.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2.http;

import com.webperfcenter.browser.BrowserProxySettings;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.AuthenticationUsageAnalysis;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.plugin.wpicore.editors.identity.FixedIdentityEditor;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.FinishablePage;
import com.dalvinia.util.ExceptionUtils;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

class ProxyIdentityPage extends PlainTextWizardPage implements FinishablePage
	{
	public ProxyIdentityPage(final String name, final FormToolkitCreator ftc, final AuthenticationUsageAnalysis analysis)
		{
		super(name, ftc);
		_analysis = analysis;
		// May be null, in which case isValidId accepts any non-null identity.
		_scheme = analysis.getDominantScheme();
		// Stays incomplete until the identity editor exists and holds a valid identity.
		setPageComplete(false);
		configureText("ConnectionNegotiationWizard.proxy");
		// Kept so createIdentityViewer can read the global credentials and finish can overwrite
		// them on the same settings object.
		_global_settings = ProxyConfigurationManager.getInstance().getNetworkProxySettings();
		}
	
	@Override
	protected Form createToolkitControl(final Composite parent)
		{
		final Form form = super.createToolkitControl(parent);
	    createIdentityViewer(form.getBody());
		return form;
		}
	
	@Override
	protected Control createPlainControl(Composite parent)
		{
		parent = new Composite(parent, SWT.NONE);
		final TableWrapLayout layout = new TableWrapLayout();
		parent.setLayout(layout);

		final Control toptext = super.createPlainControl(parent);
		createTextWrapData(toptext, _suggested_height);

		createIdentityViewer(parent);
		return parent;
		}
	
	private Control createIdentityViewer(final Composite parent)
	    {
	    _identity_editor = new FixedIdentityEditor(parent, TextFactory.getText("User_Identity"));
	    
	    final FixedIdentity sniffedid = _analysis.getTopIdentity();
	    final FixedIdentity globalid;
	    // Global credentials count only when proxy use is switched on; otherwise they are treated
	    // as absent and the sniffed identity is used.
	    if (_global_settings.useProxy())
	    	globalid = _global_settings.getProxyCredentials();
	    else
	    	globalid = null;

	    // choose between the sniffed identity and the global proxy credentials
	    final FixedIdentity editid;
	    if (globalid == null)
	    	editid = sniffedid; // which could be null
	    else if (sniffedid == null)
	    	editid = globalid;
	    else if (globalid.isAnonymous())
	    	editid = sniffedid; // global settings are anonymous, so go with what was sniffed
	    else if (globalid.isDifferentFrom(sniffedid))
	    	editid = sniffedid; // the sniffed identity overrides the global settings
	    else
	    	editid = globalid; // global settings aren't overridden, so show them
	    _identity_editor.setIdentity(editid);
	    // Completion reflects the prefilled identity, so a valid prefill lets the user finish
	    // without editing anything.
	    setPageComplete(isValidId(editid));

	    _identity_editor.addModifyListener(new ModifyListener()
		    {
			@Override
			public void modifyText(final ModifyEvent e)
				{
				validateIdentity();
				}
		    });
	    final Control ctrl = _identity_editor.getControl();
	    ctrl.setLayoutData(new TableWrapData(128, 128));
	    return ctrl;
	    }
	
	void validateIdentity()
		{
		// Rechecked on every modification, so clearing or invalidating a field disables completion
		// immediately.
		setPageComplete(isValidId(_identity_editor.getIdentity()));
		}
	
	/**
	 * A null identity is never valid; with no dominant scheme any non-null identity passes;
	 * otherwise the scheme decides.
	 */
	private boolean isValidId(FixedIdentity id)
		{
		if (id == null)
			return false;
		if (_scheme == null)
			return true;
		return _scheme.validateIdentity(id);
		}
	
	@Override
	public void finish()
		{
		// Uses whatever the editor currently holds, which isValidId accepted if the page was
		// complete.
		_global_settings.setProxyCredentials(_identity_editor.getIdentity());
		try
			{
			// The settings object was already changed on the line above, so an IOException here
			// leaves the new credentials set on it but not saved.
			ProxyConfigurationManager.getInstance().saveConfiguration();
			}
		catch (IOException ex)
			{
			Debug.log.out("ProxyIdentityPage.finish() - unable to save new proxy credentials", ex);
	        ErrorDialog.openError(getShell(), null, null,
	                new Status(IStatus.ERROR, "com.dalvinia.wpicore", ExceptionUtils.getMessageForUser(ex), ex));
			}
		}
	
	private final AuthenticationUsageAnalysis _analysis;
	private final HttpAuthenticationScheme _scheme;
	/**
	 * Created only during control creation, so validateIdentity and finish rely on the page's
	 * control having been built first.
	 */
	private FixedIdentityEditor _identity_editor;
	private BrowserProxySettings _global_settings;
	}

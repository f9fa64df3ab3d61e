/*
 * Wizard page shown for a bandwidth test when cloud accounts may be missing. The user can open the
 * cloud account preference page from a push button, or tick a check box to go without cloud
 * accounts. Both UI styles (plain SWT and form toolkit) build the same two widgets and attach the
 * same listeners. The page is complete once accounts exist or the box is ticked. complete() then
 * forces INTERNAL_TEST connectivity on the wizard, and revert() puts back the connectivity handed
 * in through setElectedConnectivity.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

class NoCloudOptionPage extends PlainTextWizardPage
        implements CompletablePage {
    public NoCloudOptionPage(String pageName, CloudAccountModel model, FormToolkitCreator ftc) {
        super(pageName, ftc);
        _cloud_accounts = model;
        setParseWizardTextTags(true);
        configureText("BandwidthWizard.nocloud");
        // The check box does not exist yet, so only the account model decides the initial
        // completeness.
        setPageComplete(!_cloud_accounts.isEmpty());
    }

    @Override
    protected Control createPlainControl(Composite parent) {
        // A fresh child composite is wrapped in a TableWrapLayout, so the inherited text control
        // and the two buttons stack vertically and wrap to the page width.
        parent = new Composite(parent, SWT.NONE);
        parent.setLayout(new TableWrapLayout());
        Control toptxt = super.createPlainControl(parent);
        createTextWrapData(toptxt, _suggested_height);

        Button configureaccounts = new Button(parent, SWT.PUSH);
        configureaccounts.setText(TextFactory.getText("BandwidthWizard.nocloud.configure")); //$NON-NLS-1$
        configureaccounts.addListener(SWT.Selection, createAccountConfigurationListener());
        configureaccounts.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.TOP));

        // The check box is kept in a field because validatePage and complete read its state later;
        // the push button needs no field.
        _disable_cloud_accounts = new Button(parent, SWT.CHECK);
        _disable_cloud_accounts.setText(TextFactory.getText("BandwidthWizard.nocloud.disable")); //$NON-NLS-1$
        _disable_cloud_accounts.addSelectionListener(createDisableCloudAccountsListener());
        _disable_cloud_accounts.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.TOP));

        return parent;
    }

    @Override
    protected Form createToolkitControl(Composite parent) {
        Form form = super.createToolkitControl(parent);
        // Buttons are added to the form body rather than the form itself, so they sit under the
        // inherited text in the form's layout.
        parent = form.getBody();
        FormToolkit toolkit = _toolkit_creator.getToolkit();

        Button configureaccounts = toolkit.createButton(parent, TextFactory.getText("BandwidthWizard.nocloud.configure"), SWT.PUSH); //$NON-NLS-1$
        configureaccounts.addListener(SWT.Selection, createAccountConfigurationListener());
        configureaccounts.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.TOP));

        _disable_cloud_accounts = toolkit.createButton(parent, TextFactory.getText("BandwidthWizard.nocloud.disable"), SWT.CHECK); //$NON-NLS-1$
        _disable_cloud_accounts.addSelectionListener(createDisableCloudAccountsListener());
        _disable_cloud_accounts.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.TOP));

        return form;
    }

    /**
     * The value stored here is what revert() restores; if it was never set, revert() sets a null
     * connectivity.
     */
    void setElectedConnectivity(ServerTestConnectivity stc) {
        _elected_connectivity = stc;
    }

    void validatePage() {
        // The null check lets this run before either create method has made the check box; until
        // then only the account model counts.
        setPageComplete((_disable_cloud_accounts != null && _disable_cloud_accounts.getSelection())
                ||  !_cloud_accounts.isEmpty());
    }

    @Override
    public void complete() {
        // The check box is read without a null check, so this must only run after one of the
        // create methods has built the page.
        if (_disable_cloud_accounts.getSelection()) {
            ((BandwidthTestWizard)getWizard()).setConnectivity(ServerTestConnectivity.INTERNAL_TEST);
        }
    }

    /**
     * Restores the connectivity chosen before this page forced INTERNAL_TEST in complete().
     */
    @Override
    public void revert() {
        ((BandwidthTestWizard)getWizard()).setConnectivity(_elected_connectivity);
    }

    private Listener createAccountConfigurationListener() {
        return new Listener() {
            @Override
            public void handleEvent(Event event) {
                Shell parent = ((Control)event.widget).getShell();
                PreferenceDialog dlg = PreferencesUtil.createPreferenceDialogOn(parent, "com.dalvinia.plugin.wpicore.prefs.cloudaccount", null, null); //$NON-NLS-1$
                dlg.open();
                // Accounts are reloaded after the dialog returns, because the dialog may have
                // added or removed accounts in the preferences.
                _cloud_accounts.reloadAccounts();
                boolean added = !_cloud_accounts.isEmpty();
                // If the reload finds no accounts, completeness is left as it was and the page
                // stays put; otherwise the wizard moves straight to the next page.
                if (added) {
                    setPageComplete(true);
                    getContainer().showPage(getNextPage());
                }
            }
        };
    }

    private SelectionListener createDisableCloudAccountsListener() {
        return new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Ticking or clearing the box only recomputes completeness; the connectivity
                // change waits until complete().
                validatePage();
            }
        };
    }

    /**
     * Connectivity to restore in revert(); null until setElectedConnectivity is called.
     */
    private ServerTestConnectivity _elected_connectivity;
    private Button _disable_cloud_accounts;
    final CloudAccountModel _cloud_accounts;
}

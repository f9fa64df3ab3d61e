/*
 * Wizard page for choosing between web-form and connection-level (HTTP) authentication
 * sub-wizards. Each sub-wizard is wrapped in a BaseWizardOption with its own text key prefix and
 * pro-requirement key, and one option is preselected by default. The same grouped run options can
 * be rendered with plain SWT or with the forms toolkit. getSubWizardOptions hands both options to
 * the enclosing compound wizard.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.PlainTextWizardPage;
import com.dalvinia.plugin.wpicore.wizards.authentication2.http.ConnectionNegotiationWizard;
import com.dalvinia.plugin.wpicore.wizards.authentication2.webform.WebFormWizard;
import com.dalvinia.plugin.wpicore.wizards.composite.BaseWizardOption;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.plugin.wpicore.wizards.composite.SubWizardOption;
import com.dalvinia.plugin.wpicore.wizards.composite.WizardSelectionPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

class AuthenticationTypeSelectionPage extends PlainTextWizardPage implements WizardSelectionPage {
    AuthenticationTypeSelectionPage(String name, FormToolkitCreator ftc, WebFormWizard wfwiz, ConnectionNegotiationWizard canwiz,
                                    ProRequirementSynchronizer2 requires_pro) {
        super(name, ftc);
        // The key prefix ends with a dot so the option can add its own suffixes when looking up
        // texts.
        _webform = new BaseWizardOption(wfwiz, "AuthenticationWizard.type.webform.", requires_pro,
                ProRequirementSynchronizer2.Key.ENTIRE_WEB_FORM_AUTHENTICATION_SUBWIZARD);
        _http = new BaseWizardOption(canwiz, "AuthenticationWizard.type.http.", requires_pro,
                ProRequirementSynchronizer2.Key.ENTIRE_CONNECTION_AUTHENTICATION_SUBWIZARD);
        // Exactly one option starts selected: HTTP when the connection negotiation wizard advises
        // configuration, otherwise web form.
        if (canwiz.isConfigurationAdvised())
            _http.setDefaultRunState(true);
        else
            _webform.setDefaultRunState(true);
        configureText("AuthenticationWizard.selecttypes");
    }

    @Override
    protected Control createPlainControl(Composite parent) {
        // Builds a fresh composite with TableWrapLayout so the intro text from the superclass sits
        // above the option group and wraps with it.
        parent = new Composite(parent, SWT.NULL);
        parent.setLayout(new TableWrapLayout());
        createTextWrapData(super.createPlainControl(parent), _suggested_height);

        Group grp = createGroup(parent);
        _webform.createRunOption(grp, WebFormWizard.WIZARD_NAME, 32);
        _http.createRunOption(grp, ConnectionNegotiationWizard.WIZARD_NAME, 32);
        return parent;
    }

    @Override
    protected Form createToolkitControl(Composite parent) {
        // In the toolkit path the group goes into the form body instead of a new composite, using
        // the toolkit to create the run options.
        Form form = super.createToolkitControl(parent);
        FormToolkit toolkit = _toolkit_creator.getToolkit();

        Group grp = createGroup(form.getBody());
        _webform.createRunOption(toolkit, grp, WebFormWizard.WIZARD_NAME, 32);
        _http.createRunOption(toolkit, grp, ConnectionNegotiationWizard.WIZARD_NAME, 32);
        return form;
    }

    /**
     * Used by both rendering paths so the group title and vertical row layout match.
     */
    private Group createGroup(Composite parent) {
        Group grp = new Group(parent, SWT.NULL);
        grp.setLayout(new RowLayout(SWT.VERTICAL));
        grp.setText(TextFactory.getText("AuthenticationWizard.selecttypes.loginwith"));
        grp.setLayoutData(new TableWrapData(128, 16));
        return grp;
    }

    /**
     * Returns a new array on each call, always ordered web form first, then HTTP.
     */
    public SubWizardOption[] getSubWizardOptions() {
        return new BaseWizardOption[] {_webform, _http};
    }

    private final BaseWizardOption _webform, _http;
}

/*
 * Top-level compound wizard for authentication setup. It creates both sub-wizards for the same
 * repository and test case when constructed and contributes one type-selection page, where the
 * user picks which of them to run. isConfigurationAdvised delegates to the connection negotiation
 * wizard, the same check the page uses to choose its default option.
 */
package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.wizards.FormToolkitCreator;
import com.dalvinia.plugin.wpicore.wizards.authentication2.http.ConnectionNegotiationWizard;
import com.dalvinia.plugin.wpicore.wizards.authentication2.webform.WebFormWizard;
import com.dalvinia.plugin.wpicore.wizards.composite.CompoundWizard;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.repository.Repository;

public class AuthenticationWizard extends CompoundWizard {

    public AuthenticationWizard(FormToolkitCreator toolkit, Repository repo, HTTPTestCase testcase, ProRequirementSynchronizer2 requires_pro) {
        _toolkit_creator = toolkit;
        _webform_wizard = new WebFormWizard(toolkit, repo, testcase, requires_pro);
        _can_wizard = new ConnectionNegotiationWizard(toolkit, repo, testcase, requires_pro);
        _requires_pro = requires_pro;
        _testcase = testcase;
        setWindowTitle(TextFactory.getText("AuthenticationWizard.window_title"));
    }

    @Override
    public void addPages() {
        // The page receives the sub-wizard instances built in the constructor, so the options it
        // shows run those exact wizards.
        addPage(new AuthenticationTypeSelectionPage("authtype", _toolkit_creator, _webform_wizard, _can_wizard, _requires_pro));
    }
    
    public boolean isConfigurationAdvised() {
        return _can_wizard.isConfigurationAdvised();
    }

    private final FormToolkitCreator _toolkit_creator;
    private final WebFormWizard _webform_wizard;
    private final ConnectionNegotiationWizard _can_wizard;

    @Deprecated
    private final ProRequirementSynchronizer2 _requires_pro;

    private final HTTPTestCase _testcase;

}

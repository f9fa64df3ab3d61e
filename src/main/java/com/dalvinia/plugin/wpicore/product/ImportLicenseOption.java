/*
 * Lets the user import a license through LicenseSettingsEditor, checked against three rules: the
 * controller rule, LicenseIsCurrent and LicenseIsPro. The editor's boolean becomes the option's
 * result, which chooseLicenseFor in ApplicationModeDialog hands back to its caller.
 */
package com.dalvinia.plugin.wpicore.product;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.license.ApplicableLicenseRule;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseIsCurrent;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseIsPro;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseRule;
import com.dalvinia.plugin.wpicore.prefs.license.LicenseSettingsEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

class ImportLicenseOption extends LicenseAcquisitionOption {


    ImportLicenseOption() {
        super(TextFactory.getText("ApplicationModeDialog.import"));
    }

    @Override
    public boolean run(Shell shell) {
        // The list is built afresh on each run, so the current and pro rules are new objects every
        // time.
        List<LicenseRule> requirements = new ArrayList<LicenseRule>(3);
        requirements.add(ApplicableLicenseRule.getControllerLicenseRule());
        requirements.add(new LicenseIsCurrent());
        requirements.add(new LicenseIsPro());
        return LicenseSettingsEditor.importLicense(shell, requirements);
    }

}

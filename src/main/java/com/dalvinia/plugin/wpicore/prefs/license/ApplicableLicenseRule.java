/*
 * Accepts a license unless it names privileges and none of them is in an expected set. When a
 * license is rejected, notifyLicenseInapplicable shows an information dialog whose message key is
 * "ApplicableLicenseRule." plus the stored key. The constructor is private, so instances come only
 * from getControllerLicenseRule.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.privilege.Privileges;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class ApplicableLicenseRule implements LicenseRule
{
    private final String _message_key;
    private final Set<String> _expected_privileges;

    private ApplicableLicenseRule(Set<String> expected_privileges,
                                  String      mismatch_msg_key)
    {
        _expected_privileges = expected_privileges;
        _message_key         = mismatch_msg_key;
    }


    @Override
    public boolean isLicenseApplicable(PrivilegeSet license) {
        Set<String> privilege_names = license.getPrivilegeNames();
        // A license with no privilege names always passes; for example, {"A"} against the expected
        // set {"B"} fails, while {} passes.
        if(!privilege_names.isEmpty() && Collections.disjoint(privilege_names,_expected_privileges)) {
            return false;
        }
        return true;
    }


    @Override
    public void notifyLicenseInapplicable(Shell shell) {
        MessageDialog.openInformation(
                            shell,
                            TextFactory.getText("ApplicableLicenseRule.title"),
                            TextFactory.getText("ApplicableLicenseRule." + _message_key));
    }

    public static LicenseRule getControllerLicenseRule() {
        // The names go into a HashSet so that the disjoint test uses hashed lookups.
        Set<String> controller_privileges = new HashSet<String>(Arrays.asList(Privileges.PRIVILEGE_NAMES));
        return new ApplicableLicenseRule(controller_privileges, "license_not_controller_message");
    }
}

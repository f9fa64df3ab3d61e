package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.privilege.PrivilegeManager;

/**
 * Detects a locally-installed, activated legacy {@code .license} file.
 */
final class LegacyLicensePresence
{
    private LegacyLicensePresence() { }

    /**
     * {@code true} when actual license files are present and at least one valid load tester license
     * is among them.
     */
    static boolean hasValidActivatedLicenseFile()
    {
        PrivilegeManager pm = PrivilegeManager.getInstance();
        // A null manager counts as no license. Files must be present and at least one valid load
        // tester license counted.
        if(pm != null && pm.hasActualLicenseFiles() && pm.numberOfValidLoadTesterLicenses() > 0L) {
            return true;
        }
        return false;
    }
}

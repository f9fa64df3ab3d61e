/*
 * Detects whether the current license version is newer than the greatest one recorded in the
 * system properties, and records it if so. The check runs once, when the synchronized getInstance
 * first builds the singleton, so later calls in the process keep the same answer although the
 * stored value has already been raised.
 */
package com.dalvinia.plugin.wpicore.product;

import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.privilege.CurrentLicenseVersion;

/** Returns true when Eclipse is first opened after a fresh installation
 * or upgrade has taken place.
 *
 */
public final class NewInstallationDetector {
    private NewInstallationDetector() {
        SystemProperties props = SystemProperties.getInstance();
        int last_version = props.getGreatestVersionRecorded();
        int cur_version  = CurrentLicenseVersion.get();
        if ( cur_version > last_version ) {
            props.setGreatestVersionRecorded(cur_version);
            _is_new = true;
		} else {
            _is_new = false;
        }
    }
    private final boolean _is_new;

    private static NewInstallationDetector INSTANCE;

    public static synchronized NewInstallationDetector getInstance() {
        if ( INSTANCE == null ) {
            INSTANCE = new NewInstallationDetector();
        }
        return INSTANCE;
    }

    public boolean isNewOrUpgradedInstallation() {
        return _is_new;
    }
}

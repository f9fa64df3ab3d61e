package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.trainer.model.SystemProperties;

/**
 * Resolves the organization whose subscription governs this installation under the online licensing model. The
 * organization is chosen during online sign-in (see {@link OnlineSignInDialog}) and recorded in
 * {@link SystemProperties} as the primary organization id.
 *
 * <p>
 * A zero return means no organization has been chosen yet.
 */
final class OnlinePrimaryOrg {

    /**
     * Not instantiable; holds only the static lookup.
     */
    private OnlinePrimaryOrg() {
    }

    /**
     * Gets the primary organization id, or zero when none has been chosen.
     */
    static long resolve() {
        // Reads the value the sign-in dialog writes through setPrimaryOrganizationId.
        return SystemProperties.getInstance().getPrimaryOrganizationId();
    }
}

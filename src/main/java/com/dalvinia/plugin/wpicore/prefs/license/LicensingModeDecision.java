package com.dalvinia.plugin.wpicore.prefs.license;

/**
 * Pure decision logic that determines which licensing model is in effect:
 * <ul>
 *   <li>The legacy local file-based model, in which an activated
 *   {@code .license} file on disk is the source of truth for privileges; or</li>
 *   <li>The device-token model, in which a portal device token is the source
 *   of truth for entitlement.</li>
 * </ul>
 *
 * This class produces no side effects.
 */
public final class LicensingModeDecision
{
    private LicensingModeDecision() {}

    /**
     * Decides whether the legacy local file-based model is in effect.
     *
     * <ul>
     *   <li>A device token always selects the device-token model,
     *       <em>even if</em> a legacy file license also exists.</li>
     *   <li>Otherwise, the legacy model applies only when a valid, activated
     *       legacy file license exists.</li>
     * </ul>
     *
     * @param hasDeviceToken            whether a portal device token exists
     * @param hasValidActivatedLicense  whether a valid, activated legacy file
     *                                  license exists
     * @return {@code true} if the legacy local file-based model applies
     */
    public static boolean isLegacyFileModel(boolean hasDeviceToken, boolean hasValidActivatedLicense)
    {
        // A device token always wins. (true, true) gives false, (false, true) gives true, and
        // (false, false) gives false.
        if (hasDeviceToken) {
            return false;
        }
        return hasValidActivatedLicense;
    }
}

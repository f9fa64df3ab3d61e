package com.dalvinia.plugin.wpicore.prefs.license;

import com.peltanor.portal.common.database.EntitlementResult;

/**
 * Holds the most recent {@link EntitlementResult} so consumers can read it synchronously.
 *
 * <p>A {@code null} value means no online entitlement has been recorded.
 */
public final class LastOnlineEntitlement
{
    /**
     * Volatile makes a set on one thread visible to get on another without locking. There are no
     * compound updates, so nothing more is needed.
     */
    private static volatile EntitlementResult _last;

    private LastOnlineEntitlement() {
    }

    /** Records (or clears, when {@code null}) the last online entitlement result. Thread-safe. */
    public static void set(EntitlementResult entitlement) {
        _last = entitlement;
    }

    /** Returns the most recent entitlement result, or {@code null} when none recorded. Thread-safe. */
    public static EntitlementResult get() {
        return _last;
    }
}

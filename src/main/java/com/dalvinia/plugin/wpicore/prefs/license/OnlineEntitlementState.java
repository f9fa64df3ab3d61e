package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.Debug;
import com.dalvinia.privilege.ApplicationMode;

/**
 * Shared, process-wide state for the result of the most recent online
 * entitlement validation.
 *
 * <p>The entitlement flag defaults to {@code false} and the state is only
 * marked confirmed once a validation result has been recorded, so callers can
 * treat "never validated" the same as "not entitled".</p>
 *
 * <p>The fields are volatile so a worker thread can publish state that the UI
 * thread reads.</p>
 */
public final class OnlineEntitlementState
{
    private OnlineEntitlementState() {}

    /** Volatile so another thread can publish and the UI can read. */
    private static volatile boolean _activeEntitlement = false;
    private static volatile boolean _confirmed = false;

    /**
     * Records the entitlement flag and refreshes the edition display, but only
     * when the flag actually changed. A failure during the refresh is logged
     * and not propagated to the caller.
     */
    public static void setActiveEntitlement(boolean active)
    {
        // Only a real change triggers a refresh. Setting true twice refreshes once, and a failed
        // refresh never reaches the calling thread.
        boolean changed = (_activeEntitlement != active);
        _activeEntitlement = active;
        if (changed) {
            try {
                ApplicationMode.getInstance().notifyNewMode();
            }
            catch (Throwable t) {
                Debug.log.out("OnlineEntitlementState - edition-display refresh failed: " + t);
            }
        }
    }

    /** The most recently recorded entitlement flag. */
    public static boolean isActiveEntitlement()
    {
        return _activeEntitlement;
    }

    /**
     * Records the result of a completed online validation and marks the
     * state as confirmed.
     */
    public static void markConfirmed(boolean active)
    {
        // The flag is written before _confirmed. A reader that sees confirmed as true also sees
        // the flag from this call.
        setActiveEntitlement(active);
        _confirmed = true;
    }

    /**
     * True once a validation result has been recorded via {@link #markConfirmed(boolean)}.
     */
    public static boolean isConfirmed()
    {
        return _confirmed;
    }

    /**
     * Clears all state: the state is no longer confirmed and the entitlement
     * flag is dropped.
     */
    public static void reset()
    {
        // Confirmation is dropped first, so between the two writes callers see an unconfirmed
        // state, never a confirmed one with the old flag. A refresh happens only if the flag was
        // true.
        _confirmed = false;
        setActiveEntitlement(false);
    }
}

package com.dalvinia.plugin.wpicore.prefs.license;

/**
 * Error vocabulary for the online-licensing portal calls. A portal error
 * message whose trimmed text equals one of these names maps back to that
 * literal via {@link #fromMessage}.
 */
public enum OnlineLicensingError {
    /** Online sign-in: the credentials were rejected. */
    INVALID_CREDENTIALS,
    /** Stored {@code deviceToken} is no longer accepted. Re-sign-in. */
    UNAUTHENTICATED,
    /** Device authenticated, but no active subscription/license is associated with it. */
    NO_ENTITLEMENT,
    /** Every concurrent seat for the org is currently held. */
    ALL_SEATS_IN_USE,
    /** Too many requests were made in a short time; back off. */
    RATE_LIMITED,
    /** The seat lease is no longer recognized by the portal. */
    LEASE_LOST,
    /** Caller never reached the portal: host offline, DNS failure, connect/read timeout. Not a server-side rejection. */
    PORTAL_UNREACHABLE,
    /** Anything that doesn't match one of the above. */
    UNKNOWN;

    /**
     * Maps a portal error message to an enum literal by exact match of the
     * trimmed message; {@link #UNKNOWN} when nothing matches.
     */
    public static OnlineLicensingError fromMessage(String message) {
        if (message == null) return UNKNOWN;
        String trimmed = message.trim();
        for (OnlineLicensingError code : values()) {
            // PORTAL_UNREACHABLE is skipped so a server message can never produce it; only the
            // client's connectivity check assigns it. UNKNOWN is skipped because it is already the
            // fallback.
            if (code == UNKNOWN || code == PORTAL_UNREACHABLE) continue;
            // The match is exact and case-sensitive after trimming. " LEASE_LOST\n" maps to
            // LEASE_LOST, but "lease_lost" maps to UNKNOWN.
            if (code.name().equals(trimmed)) {
                return code;
            }
        }
        return UNKNOWN;
    }
}

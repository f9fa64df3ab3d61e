package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.Debug;

/**
 * Reclaims a seat lease that a previous run of the tool left held on the controller,
 * so the seat can be freed at the next startup instead of relying solely on the
 * controller's lease expiry.
 *
 * <p>Licensing errors from the release seam are logged and reported as an {@link Outcome}
 * rather than thrown.</p>
 */
public class StaleSeatReclaimer {

    /** The single seam to the controller's release call, isolated for unit tests. */
    public interface SeatReleaser {
        /**
         * Release the previously leased seat.
         *
         * @return whether the release succeeded.
         * @throws OnlineLicensingException on transport / controller errors.
         */
        boolean release(String token, String leaseId) throws OnlineLicensingException;
    }

    /** The result of a single reclaim attempt. */
    public enum Outcome {
        /** There was no stale lease to reclaim (or a missing release seam). */
        NO_OP,
        /** The release seam returned without an error. */
        RELEASED,
        /** The stored token was no longer accepted; the stale lease is abandoned. */
        UNAUTHENTICATED,
        /** Any other failure; the lease may remain held until the server reclaims it. */
        FAILED
    }

    /**
     * This class has no instances; the only entry point is the static reclaim.
     */
    private StaleSeatReclaimer() {
    }

    /**
     * Attempt to release a stale lease.
     *
     * @param releaser the release seam; a {@code null} releaser is a no-op (returns {@link Outcome#NO_OP}).
     * @param token the stored token, or {@code null} when there is no stored activation.
     * @param leaseId the stale lease id, or {@code null} when there is none.
     * @return the {@link Outcome} describing what happened.
     */
    public static Outcome reclaim(SeatReleaser releaser, String token, String leaseId) {
        // Empty strings count as missing, so the releaser is never called with an empty token or
        // lease id.
        if (releaser == null || token == null || token.isEmpty() || leaseId == null || leaseId.isEmpty()) {
            return Outcome.NO_OP;
        }

        try {
            // The boolean result is ignored: any normal return, even false, is reported as
            // RELEASED.
            releaser.release(token, leaseId);
            return Outcome.RELEASED;
        } catch (OnlineLicensingException ole) {
            // A rejected token is reported separately, so the caller can tell that retrying with
            // this token is pointless.
            if (ole.getCode() == OnlineLicensingError.UNAUTHENTICATED) {
                Debug.log.out("StaleSeatReclaimer.reclaim - token unauthenticated; abandoning stale lease " + leaseId);
                return Outcome.UNAUTHENTICATED;
            }
            Debug.log.out("StaleSeatReclaimer.reclaim - could not release stale lease " +
                    leaseId + ": " + ole.getCode());
            return Outcome.FAILED;
        }
    }
}

package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.util.Debug;
import com.peltanor.portal.common.database.HeartbeatResult;

/**
 * Online-mode seat-lease client. Acquires a seat lease (done by the caller) and runs a
 * background heartbeat thread that calls {@code heartbeatSeat} every
 * {@code intervalSeconds}. The seat is released when the loadtest ends
 * (its {@code testStopping} callback fires). A {@code LEASE_LOST} heartbeat response
 * stops the heartbeat thread without interrupting the running test.
 *
 * <p><b>Test start grace window:</b> if a seat has been acquired but {@code testStarting}
 * has not fired within {@value #START_GRACE_MILLIS} ms, the heartbeat thread stops on
 * its own and issues a {@code releaseSeat}.</p>
 */
public class SeatLeaseKeeper implements LoadtestController.LoadTestLifecycleListener {

    /** Heartbeat interval used when no positive interval is supplied. */
    private static final int DEFAULT_HEARTBEAT_SECONDS = 60;

    /** Grace window between the heartbeat start and testStarting before the keeper gives up on the seat. */
    private static final long START_GRACE_MILLIS = 10 * 60 * 1000; // 10 minutes

    private final OnlineLicensingClient _client;
    private final String _token;
    private final String _leaseId;
    private final int _intervalSeconds;

    private volatile boolean _stopped = false;
    private volatile boolean _testStarted = false;
    private Thread _thread;

    private SeatLeaseKeeper(OnlineLicensingClient client, String token, String leaseId,
            int intervalSeconds) {
        _client = client;
        _token = token;
        _leaseId = leaseId;
        // A zero or negative interval falls back to the default, so install(..., 0) or
        // install(..., -5) both beat every 60 seconds.
        _intervalSeconds = intervalSeconds > 0 ? intervalSeconds : DEFAULT_HEARTBEAT_SECONDS;
    }

    /**
     * Persist {@code leaseId} locally so a later startup can reclaim a stale one, then
     * subscribe a lifecycle listener that releases the seat on test-stopping and start
     * the heartbeat thread. Nothing is installed if the client, token or lease is missing.
     */
    public static void install(OnlineLicensingClient client, String token, String leaseId,
            int intervalSeconds) {
        if (client == null || token == null || leaseId == null) {
            Debug.log.out("SeatLeaseKeeper.install - missing client/token/lease; not installing");
            return;
        }
        // The lease id is stored before the listener and thread exist, so a crash after this point
        // still leaves a pointer that a later startup can reclaim.
        new LocalSeatLeaseStore().store(leaseId);

        SeatLeaseKeeper keeper = new SeatLeaseKeeper(client, token, leaseId, intervalSeconds);
        LoadtestController.addLifecycleListener(keeper);
        keeper.startHeartbeat();
    }

    private void startHeartbeat() {
        _thread = new Thread("wpi-seat-heartbeat") {
            @Override
            public void run() {
                // The deadline is only checked after each sleep. With a 60 s interval, the
                // abandoned seat is released at the first tick after 10 minutes, up to about 11
                // minutes after start.
                long deadline_for_start = System.currentTimeMillis() + START_GRACE_MILLIS;
                while (!_stopped) {
                    try {
                        // The 1000L widens to long, so a large interval cannot overflow int
                        // milliseconds.
                        Thread.sleep(_intervalSeconds * 1000L);
                    } catch (InterruptedException ie) {
                        return; // release interrupted this thread
                    }
                    // This re-check matters when _stopped was set during the sleep without an
                    // interrupt, so no heartbeat is sent after a release.
                    if (_stopped) {
                        return;
                    }

                    /* If testStarting() has not fired yet AND the grace window counted from
                     * the start of the heartbeat has lapsed, abandon the seat ourselves.
                     */
                    if (!_testStarted && System.currentTimeMillis() > deadline_for_start) {
                        Debug.log.out("SeatLeaseKeeper - test did not start within grace window; releasing abandoned seat");
                        releaseAndStop();
                        return;
                    }

                    try {
                        HeartbeatOutcome outcome = beat();
                        if (outcome == HeartbeatOutcome.LEASE_LOST) {
                            Debug.log.out("SeatLeaseKeeper - lease lost; stopping heartbeat (running test is not interrupted)");
                            // _stopped is set first so a later testStopping takes releaseAndStop's
                            // early path: it only removes the listener and never calls releaseSeat
                            // for the lost lease.
                            _stopped = true;
                            // The seat is gone server-side; clear our durable pointer too.
                            new LocalSeatLeaseStore().clearIf(_leaseId);
                            // Do NOT call releaseSeat for a lost lease.
                            removeListener();
                            return;
                        }
                    } catch (Throwable t) {
                        // Runtime errors from beat() land here too. They are logged and the loop
                        // retries on the next tick instead of ending the thread.
                        Debug.log.out("SeatLeaseKeeper - heartbeat failed (will retry): " + t);
                    }
                }
            }
        };
        // As a daemon, this thread never keeps the JVM alive on its own.
        _thread.setDaemon(true);
        _thread.start();
    }

    /** Outcome of one heartbeat attempt: keep beating, or the lease is gone and we must stop. */
    private enum HeartbeatOutcome {
        OK,
        LEASE_LOST
    }

    /**
     * Call the heartbeat RPC once. Returns {@link HeartbeatOutcome#LEASE_LOST} if the
     * controller reports the lease is no longer held; any other error is propagated.
     */
    private HeartbeatOutcome beat() throws OnlineLicensingException {
        try {
            HeartbeatResult result = _client.heartbeatSeat(_token, _leaseId);
            if (result != null) {
                Debug.log.out("SeatLeaseKeeper - heartbeat ok, expiresAt=" + result.getExpiresAt());
            }
            return HeartbeatOutcome.OK;
        } catch (OnlineLicensingException ole) {
            if (ole.getCode() == OnlineLicensingError.LEASE_LOST) {
                return HeartbeatOutcome.LEASE_LOST;
            }
            // Any other failure is propagated so the caller logs and retries next tick.
            throw ole;
        }
    }

    @Override
    public void testStarting(LoadtestController controller) {
        // Volatile write; the heartbeat thread reads it to skip the grace-window release.
        _testStarted = true;
    }

    @Override
    public void testStopping(LoadtestController controller) {
        Debug.log.out("SeatLeaseKeeper - test stopping; releasing seat");
        releaseAndStop();
    }

    /**
     * Synchronized so testStopping and the grace-window path cannot both call releaseSeat.
     * Whichever runs second sees _stopped and only unsubscribes.
     */
    private synchronized void releaseAndStop() {
        if (_stopped) {
            removeListener();
            return;
        }
        _stopped = true;
        if (_thread != null) {
            // This wakes the sleeping heartbeat thread. When the heartbeat thread itself called
            // this method, it only sets its own flag, and the thread returns right after.
            _thread.interrupt();
        }
        try {
            _client.releaseSeat(_token, _leaseId);
            Debug.log.out("SeatLeaseKeeper - seat released, lease=" + _leaseId);
        } catch (Throwable t) {
            // Swallow - the server will reclaim on expiry if our release fails.
            Debug.log.out("SeatLeaseKeeper - releaseSeat failed (server will reclaim on expiry): " + t);
        }

        // Release is the normal return-to-idle path: drop the durable pointer.
        new LocalSeatLeaseStore().clearIf(_leaseId);
        removeListener();
    }

    private void removeListener() {
        try {
            LoadtestController.removeLifecycleListener(this);
        } catch (Throwable t) {
            Debug.log.out("SeatLeaseKeeper - removeLifecycleListener failed: " + t);
        }
    }
}

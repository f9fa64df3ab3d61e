package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.Debug;
import com.peltanor.portal.common.database.AcquireSeatResult;
import com.peltanor.portal.common.database.EntitlementResult;
import com.peltanor.portal.common.database.SeatHolder;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Entry point for the online-licensing checks before a cloud test run:
 *
 * <ol>
 *   <li>If no {@link DeviceTokenStore} token exists, show the online sign-in
 *       dialog; on success the stored token is used.</li>
 *   <li>Resolve the primary organization; without one the run is blocked.</li>
 *   <li>Call {@code checkEntitlement} on the primary organization. If
 *       inactive, show the subscription prompt.</li>
 *   <li>Call {@code acquireSeat}. If not granted, show the "all seats in
 *       use" prompt.</li>
 *   <li>On grant, install a {@link SeatLeaseKeeper}.</li>
 * </ol>
 *
 * <p>Network calls made from the UI are wrapped in a
 * {@link ProgressMonitorDialog} running {@code fork=true}. Errors are surfaced
 * as {@link MessageDialog} warnings.</p>
 */
public class OnlineLicensingGate {

	private final OnlineLicensingClient _client;
	private final DeviceTokenStore _store;

	public OnlineLicensingGate() {
		// Default wiring; the two-argument constructor allows substitutes.
		this(new OnlineLicensingClient(), new DeviceTokenStore());
	}

	public OnlineLicensingGate(final OnlineLicensingClient client, final DeviceTokenStore store) {
		if (client == null || store == null) throw new NullPointerException();
		_client = client;
		_store = store;
	}

	/**
	 * Re-checks the entitlement on a daemon thread and updates the cached
	 * entitlement state. Does nothing without a stored token or a primary
	 * organization. On an {@link OnlineLicensingException} the cached state is
	 * marked inactive; other failures are only logged.
	 */
	public static void refreshEntitlementCacheInBackground() {
		// A daemon thread, so a pending refresh never keeps the JVM alive at shutdown.
		Thread t = new Thread("wpi-online-entitlement-refresh") { //$NON-NLS-1$
			@Override public void run() {
				try {
					DeviceTokenStore store = new DeviceTokenStore();
					String token = store.getToken();
					if (token == null) return;
					long orgId = OnlinePrimaryOrg.resolve();
					// A non-positive id means no primary organization was resolved; no call is
					// made then.
					if (orgId <= 0L) return;
					OnlineLicensingClient client = new OnlineLicensingClient();
					EntitlementResult result = client.checkEntitlement(token, orgId);
					boolean active = result != null && result.isActive();
					// Don't apply the result if the token was revoked/changed while we waited.
					if (!token.equals(store.getToken())) return;
					OnlineEntitlementState.markConfirmed(active);
					LastOnlineEntitlement.set(result);
					Debug.log.out("OnlineLicensingGate.refreshEntitlementCacheInBackground - active="
							+ active);
				} catch (OnlineLicensingException ole) {
					// Every licensing error, PORTAL_UNREACHABLE included, marks the cache inactive
					// here. confirmEntitlementForUi instead keeps the cached state on failure.
					OnlineEntitlementState.setActiveEntitlement(false);
					LastOnlineEntitlement.set(null);
					Debug.log.out("OnlineLicensingGate.refreshEntitlementCacheInBackground - " + ole.getCode());
				} catch (Throwable th) {
					// Throwable is caught so nothing escapes the background thread; the cache is
					// left as it was.
					Debug.log.out("OnlineLicensingGate.refreshEntitlementCacheInBackground - failed: " + th);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Releases a seat lease left over from a previous run, on a daemon thread.
	 *
	 * <p>Only when a stored lease exists is a thread started. The lease is
	 * cleared when the portal released it or rejected the token; otherwise it is
	 * kept so the next launch retries.</p>
	 */
	public static void releaseStaleSeatInBackground() {
		final LocalSeatLeaseStore leaseStore = new LocalSeatLeaseStore();
		// The lease is read on the caller's thread, so no thread is started when nothing is
		// stored.
		final String lease = leaseStore.read();
		if (lease == null) return; // nothing held
		Thread t = new Thread("wpi-stale-seat-reclaim") { //$NON-NLS-1$
			@Override public void run() {
				try {
					DeviceTokenStore store = new DeviceTokenStore();
					String token = store.getToken();
					if (token == null) return; // signed out - no release possible; leave the lease for the next launch
					StaleSeatReclaimer.Outcome outcome = StaleSeatReclaimer.reclaim(
							new StaleSeatReclaimer.SeatReleaser() {
								@Override
								public boolean release(String deviceToken, String leaseId)
										throws OnlineLicensingException {
									// A new client is built for the release call; no instance is
									// shared with the gate.
									return new OnlineLicensingClient().releaseSeat(deviceToken, leaseId);
								}
							},
							token, lease);
					if (outcome == StaleSeatReclaimer.Outcome.RELEASED
							|| outcome == StaleSeatReclaimer.Outcome.UNAUTHENTICATED) {
						// RELEASED: the portal freed the slot. UNAUTHENTICATED: no release
						// will succeed with this token - so clear the lease instead of retrying.
						leaseStore.clearIf(lease);
						Debug.log.out("OnlineLicensingGate.releaseStaleSeatInBackground - cleared stranded seat lease "
								+ lease + " (" + outcome + ")");
					} else {
						// Keep the lease for the next launch.
						Debug.log.out("OnlineLicensingGate.releaseStaleSeatInBackground - lease " + lease
								+ " not released (" + outcome + "); will retry next launch or expire by TTL");
					}
				} catch (Throwable th) {
					Debug.log.out("OnlineLicensingGate.releaseStaleSeatInBackground - failed: " + th);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Whether the user is on the legacy license-file model, decided from
	 * whether a device token is stored and whether a valid activated license
	 * file is present.
	 */
	public boolean isOnLegacyFileModel() {
		return LicensingModeDecision.isLegacyFileModel(
				_store.hasToken(), LegacyLicensePresence.hasValidActivatedLicenseFile());
	}

	/**
	 * Re-validates the entitlement on demand for a UI marker. It issues a
	 * network round-trip with a blocking progress dialog, like
	 * {@link #approve}, but does not acquire a seat.
	 *
	 * <p>Without a stored token, without a resolved organization, or when the
	 * call fails, this returns the currently cached entitlement and leaves the
	 * cached state unchanged.</p>
	 *
	 * @return whether the device has an active entitlement
	 */
	public boolean confirmEntitlementForUi(Shell shell) {
		String token = _store.getToken();
		if (token == null) {
			// Without a token the cached answer is returned and no network call or dialog happens.
			return OnlineEntitlementState.isActiveEntitlement();
		}
		final long orgId = OnlinePrimaryOrg.resolve();
		if (orgId <= 0L) {
			// Organization not yet known - fall back to whatever was cached.
			return OnlineEntitlementState.isActiveEntitlement();
		}

		// Copies into finals so the anonymous PortalCall can capture them.
		final String fToken = token;
		final long fOrgId = orgId;
		EntitlementResult entitlement;
		try {
			entitlement = runWithProgress(shell,
					"Confirming your subscription...", //$NON-NLS-1$
					new PortalCall<EntitlementResult>() {
						@Override public EntitlementResult call() throws OnlineLicensingException {
							return _client.checkEntitlement(fToken, fOrgId);
						}
					});
		} catch (OnlineLicensingException ole) {
			// Inconclusive: keep the last-known state.
			Debug.log.out("OnlineLicensingGate.confirmEntitlementForUi - "
					+ ole.getCode());
			// Unlike approve, a failed check here neither clears nor changes the cached
			// entitlement.
			return OnlineEntitlementState.isActiveEntitlement();
		}
		boolean active = entitlement != null && entitlement.isActive();
		OnlineEntitlementState.markConfirmed(active);
		LastOnlineEntitlement.set(entitlement);
		return active;
	}

	/**
	 * Runs the full online approval gate. Returns {@code true} only when a
	 * cloud test run may proceed (a device token exists, the entitlement
	 * is active, and a seat was granted). Returns {@code false} when the
	 * caller must abort - the user cancelled, or a warning dialog described
	 * why.
	 */
	public boolean approve(Shell shell, String testLabel) {
		String token = _store.getToken();
		boolean justSignedIn = false;
		if (token == null) {
			// No device token yet: show sign-in.
			OnlineSignInDialog dialog = new OnlineSignInDialog(shell);
			// Cancelling sign-in returns false without any warning dialog.
			if (dialog.open() != Window.OK) {
				// User cancelled - not an error path.
				return false;
			}
			token = _store.getToken();
			if (token == null) return false; // defensive; dialog should have stored it
			justSignedIn = true;
		}

		// Every check/acquire call targets the user's primary organization.
		long orgId = OnlinePrimaryOrg.resolve();
		// A non-positive id means no primary organization.
		if (orgId <= 0L) {
			// No primary organization. Right after sign-in, block directly;
			// otherwise offer the sign-in dialog again and re-resolve.
			if (justSignedIn) {
				// The second sign-in prompt is offered only to a token that existed before this
				// call. So approve shows at most two sign-in dialogs.
				blockNoProvisionedOrg(shell);
				return false;
			}
			OnlineSignInDialog dialog = new OnlineSignInDialog(shell);
			if (dialog.open() != Window.OK) {
				return false;
			}
			token = _store.getToken();
			if (token == null) return false; // defensive; dialog stored it
			// Resolved again after the second sign-in; if there is still none, the run is blocked.
			orgId = OnlinePrimaryOrg.resolve();
			if (orgId <= 0L) {
				blockNoProvisionedOrg(shell);
				return false;
			}
		}

		final String fToken = token;
		final long fOrgId = orgId;

		EntitlementResult entitlement;
		try {
			entitlement = runWithProgress(shell,
										  "Confirming your subscription...", //$NON-NLS-1$
										  new PortalCall<EntitlementResult>() {
											  @Override public EntitlementResult call() throws OnlineLicensingException {
												  return _client.checkEntitlement(fToken, fOrgId);
											  }
										  });
		} catch (OnlineLicensingException ole) {
			// Any failure of the entitlement check clears the cached entitlement before the
			// dialog, whatever its code.
			OnlineEntitlementState.setActiveEntitlement(false);
			LastOnlineEntitlement.set(null);
			// The check itself failed, so null is passed and the dialogs fall back to subscription
			// wording.
			return blockForError(shell, ole, /*entitlement*/ null);
		}
		boolean active = entitlement != null && entitlement.isActive();
		// Refresh the cached entitlement state from this answer.
		OnlineEntitlementState.setActiveEntitlement(active);
		LastOnlineEntitlement.set(entitlement);
		if (!active) {
			blockSubscriptionInactive(shell, entitlement);
			return false;
		}

		AcquireSeatResult seat;
		try {
			seat = runWithProgress(shell,
								   "Reserving a seat for your subscription...", //$NON-NLS-1$
								   new PortalCall<AcquireSeatResult>() {
									   @Override public AcquireSeatResult call() throws OnlineLicensingException {
										   // host() runs on the progress worker thread as part of
										   // the call.
										   return _client.acquireSeat(fToken, fOrgId, host(), testLabel);
									   }
								   });
		} catch (OnlineLicensingException ole) {
			// Seat-acquire failures leave the cached entitlement as just set. The entitlement is
			// passed so the wording can say "license" or "subscription".
			return blockForError(shell, ole, entitlement);
		}
		// A null result from acquireSeat gets the generic dialog, not the seats-in-use one.
		if (seat == null) {
			blockGeneric(shell);
			return false;
		}
		if (!seat.isGranted()) {
			// holders may be null or empty; blockAllSeatsInUse then omits the holder list.
			blockAllSeatsInUse(shell, entitlement, seat.getHolders());
			return false;
		}

		// The keeper is installed only after a granted seat, using the lease and heartbeat
		// interval from that grant.
		SeatLeaseKeeper.install(_client, token, seat.getLeaseId(), seat.getHeartbeatIntervalSeconds());
		Debug.log.out("OnlineLicensingGate.approve - seat granted, lease="
				+ seat.getLeaseId());
		return true;
	}

	// --- Helpers -----------------------------------------------------------

	/** A portal call that can either succeed or throw an OnlineLicensingException. */
	private interface PortalCall<T> {
		T call() throws OnlineLicensingException;
	}

	private String host() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException uhe) {
			// Falls back to the user name, then to "desktop" if that property is absent.
			return System.getProperty("user.name", "desktop"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Runs {@code call} inside an Eclipse {@link ProgressMonitorDialog}.
	 * Returns the call's value or rethrows the {@link OnlineLicensingException}
	 * on failure. Any other failure of the progress run is reported as
	 * {@link OnlineLicensingError#PORTAL_UNREACHABLE}.
	 */
	private <T> T runWithProgress(Shell shell, final String taskName,
								  final PortalCall<T> call) throws OnlineLicensingException {
		@SuppressWarnings("unchecked")
		final T[] result = (T[]) new Object[1];
		final OnlineLicensingException[] error = new OnlineLicensingException[1];
		try {
			ProgressMonitorDialog progress = new ProgressMonitorDialog(shell);
			// fork=true: run on a worker thread. cancelable=false.
			progress.run(true, false, new IRunnableWithProgress() {
				@Override public void run(IProgressMonitor monitor) {
					monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);
					try {
						// The typed exception is captured rather than wrapped, so its code
						// survives. A RuntimeException from the call arrives as
						// InvocationTargetException and becomes PORTAL_UNREACHABLE.
						result[0] = call.call();
					} catch (OnlineLicensingException ole) {
						error[0] = ole;
					} finally {
						monitor.done();
					}
				}
			});
		} catch (InvocationTargetException | InterruptedException ex) {
			// The worker keeps the call's own exception in error[]; anything
			// reaching here is something else.
			throw new OnlineLicensingException(OnlineLicensingError.PORTAL_UNREACHABLE,
					"The request could not be completed", ex);
		}
		// The error is checked first. A call that returned null without throwing yields null,
		// which callers handle.
		if (error[0] != null) throw error[0];
		return result[0];
	}

	/**
	 * Shows the blocking warning dialog for an
	 * {@link OnlineLicensingException}. {@code entitlement} is optional -
	 * non-null when the caller has it (so legacy-vs-online wording can
	 * branch); null when the entitlement check itself failed.
	 *
	 * @return {@code false} always (the caller should abort).
	 */
	private boolean blockForError(Shell shell, OnlineLicensingException ole,
								   EntitlementResult entitlement) {
		// getCode() never returns null, so the switch cannot fail on null.
		switch (ole.getCode()) {
			case UNAUTHENTICATED:
				// Stored token is no longer valid. Clear so the next click takes
				// the sign-in path.
				OnlineEntitlementState.setActiveEntitlement(false);
				// Clearing the token sends the next approve down the sign-in path.
				_store.clearToken();
				MessageDialog.openWarning(shell,
						"Please sign in again", //$NON-NLS-1$
						"This computer's sign-in is no longer valid (it may have been removed from your account). Please sign in again to run a cloud load test.\n\nYour free and local features are unaffected.");
				return false;
			case NO_ENTITLEMENT:
				// entitlement is null when the check itself failed; isLegacy is then false and the
				// subscription wording is used.
				blockSubscriptionInactive(shell, entitlement);
				return false;
			case RATE_LIMITED:
				MessageDialog.openWarning(shell,
						"Please try again shortly", //$NON-NLS-1$
						"Too many requests were made in a short time. Please wait a moment and try again.\n\nYour free and local features are unaffected.");
				return false;
			case PORTAL_UNREACHABLE:
				// Never reached the portal - a network problem, not a rejection
				// of the user's entitlement. The cached entitlement state is left alone.
				MessageDialog.openWarning(shell,
						"Cannot reach Web Performance", //$NON-NLS-1$
						"A cloud load test needs a live connection to Web Performance to confirm your subscription, the same connection it uses to drive the cloud load generators. Web Performance could not be reached right now, so the cloud test cannot start.\n\nYour free and local features are unaffected. Check your connection and try again; any cloud test already running keeps going.");
				return false;
			case INVALID_CREDENTIALS:
			case LEASE_LOST:
			case UNKNOWN:
			case ALL_SEATS_IN_USE:
			default:
				// Everything else gets the generic answer: the gate won't proceed.
				blockGeneric(shell);
				return false;
		}
	}

	private void blockSubscriptionInactive(Shell shell, EntitlementResult entitlement) {
		boolean legacy = isLegacy(entitlement);
		String noun = entitlementNoun(entitlement);
		String renew = legacy ? "Contact us to renew" : "Renew your subscription"; //$NON-NLS-1$ //$NON-NLS-2$
		MessageDialog.openWarning(shell,
				legacy ? "License required for cloud tests" : "Subscription required for cloud tests", //$NON-NLS-1$ //$NON-NLS-2$
				"Your " + noun + " does not currently allow cloud load tests - it may have expired or been canceled. " //$NON-NLS-1$ //$NON-NLS-2$
				+ renew + " to run cloud tests again.\n\n" //$NON-NLS-1$
				+ "Your free and local features remain available, including local load testing.");
	}

	private void blockAllSeatsInUse(Shell shell, EntitlementResult entitlement,
									 List<SeatHolder> holders) {
		String noun = entitlementNoun(entitlement);
		// Use the entitlement's concurrency cap in the wording; unlimited plans
		// get their own sentence.
		int limit = entitlement == null ? 0 : entitlement.getConcurrentLimit();
		StringBuilder sb = new StringBuilder();
		if (entitlement != null && entitlement.isUnlimited()) {
			sb.append("All concurrent users of your ").append(noun).append(" are currently in use."); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			sb.append("All ").append(limit).append(" concurrent user"); //$NON-NLS-1$
			// Only a limit of exactly 1 drops the plural; 0 and 2 both get "users".
			if (limit != 1) sb.append('s');
			sb.append(" of your ").append(noun).append(" are in use right now."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (holders != null && !holders.isEmpty()) {
			sb.append("\n\nCurrently in use by:"); //$NON-NLS-1$
			for (SeatHolder h : holders) {
				sb.append("\n  \u2022 "); //$NON-NLS-1$
				// A null user shows as "(unknown)". The host is appended only when it is non-null
				// and non-empty.
				sb.append(h.getUser() == null ? "(unknown)" : h.getUser()); //$NON-NLS-1$
				if (h.getHost() != null && !h.getHost().isEmpty()) {
					sb.append(" on ").append(h.getHost()); //$NON-NLS-1$
				}
			}
		}
		sb.append("\n\nA seat frees up automatically when someone finishes their test or closes the app. Your free and local features remain available."); //$NON-NLS-1$
		MessageDialog.openWarning(shell,
				"All seats in use", //$NON-NLS-1$
				sb.toString());
	}

	private void blockGeneric(Shell shell) {
		MessageDialog.openWarning(shell,
				"Cannot start cloud test", //$NON-NLS-1$
				"The cloud load test could not be started because your entitlement could not be confirmed. Please try again.\n\nYour free and local features remain available.");
	}

	private void blockNoProvisionedOrg(Shell shell) {
		MessageDialog.openWarning(shell,
				"Organization required for cloud tests", //$NON-NLS-1$
				"Cloud load tests run under an organization's subscription, and your account is not part of an organization yet. Purchase a subscription, or ask an organization administrator to invite you, to run cloud tests.\n\nYour free and local features remain available, including local load testing.");
	}

	// The portal marks legacy entitlements with the source LEGACY_LICENSE;
	// everything else is treated as the subscription model.
	private static boolean isLegacy(EntitlementResult entitlement) {
		// A null entitlement is never legacy.
		return entitlement != null && "LEGACY_LICENSE".equals(entitlement.getSource()); //$NON-NLS-1$
	}

	/**
	 * The user-facing noun for the entitlement - its
	 * {@code subscriptionLabel}. Legacy entitlements read as "license"; a
	 * missing label falls back to "subscription".
	 */
	private static String entitlementNoun(EntitlementResult entitlement) {
		if (isLegacy(entitlement)) {
			return "license"; //$NON-NLS-1$
		}
		if (entitlement != null && entitlement.getSubscriptionLabel() != null
				&& !entitlement.getSubscriptionLabel().isEmpty()) {
			String label = entitlement.getSubscriptionLabel();
			// Avoid "... subscription subscription" when the label already says it.
			return label.toLowerCase().contains("subscription") ? label : label + " subscription"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return "subscription"; //$NON-NLS-1$
	}
}

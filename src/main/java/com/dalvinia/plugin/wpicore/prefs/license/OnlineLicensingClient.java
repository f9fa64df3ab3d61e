package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.Debug;
import com.peltanor.portal.common.database.AcquireSeatResult;
import com.peltanor.portal.common.database.ActiveSeatsResult;
import com.peltanor.portal.common.database.DeviceLoginResult;
import com.peltanor.portal.common.database.EntitlementResult;
import com.peltanor.portal.common.database.HeartbeatResult;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.plugin.wpicore.portal.CachedPortalClientSessionAccess;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;

import java.io.IOException;

/**
 * Thin client wrapper over the {@link PortalServiceDatabase} portal stub for
 * the online-licensing calls.
 *
 * <h2>Design</h2>
 * Each call resolves a client through an injectable {@link PortalClientSupplier}.
 * By default the supplier is backed by
 * {@link CachedPortalClientSessionAccess#getClient()}.
 *
 * <h2>Error mapping</h2>
 * Connectivity failures (an {@link IOException} or a socket / host-lookup
 * exception anywhere in the cause chain) map to
 * {@link OnlineLicensingError#PORTAL_UNREACHABLE}. Otherwise the trimmed
 * exception message is matched against the {@link OnlineLicensingError} names;
 * anything unrecognized maps to {@link OnlineLicensingError#UNKNOWN}.
 */
public class OnlineLicensingClient {

    /** Supplies the portal client for each call. */
    public interface PortalClientSupplier {
        PortalServiceDatabase get() throws IOException;
    }

    private final PortalClientSupplier _supplier;

    /** Default path: resolves through {@link CachedPortalClientSessionAccess}. */
    public OnlineLicensingClient() {
        // The anonymous supplier builds a new session accessor on every get(), so each licensing
        // call resolves its client again and this class holds no client between calls.
        this(new PortalClientSupplier() {
            @Override
            public PortalServiceDatabase get() throws IOException {
                CachedPortalClientSessionAccess session =
                        new CachedPortalClientSessionAccess(NewPortalClientAccessor.createWithOptionalLogin());
                return session.getClient();
            }
        });
    }

    /** Uses the given supplier to obtain the {@link PortalServiceDatabase}. */
    public OnlineLicensingClient(PortalClientSupplier supplier) {
        // The supplier is checked once here, so client() can call it without a null check.
        if (supplier == null) throw new NullPointerException("supplier");
        _supplier = supplier;
    }

    public DeviceLoginResult deviceLogin(String email, String password, String deviceLabel)
            throws OnlineLicensingException {
        try {
            // client() sits inside the try, so an IOException from the supplier goes through
            // translate as well and ends up as PORTAL_UNREACHABLE.
            return client().deviceLogin(email, password, deviceLabel);
        } catch (Exception ex) {
            throw translate("deviceLogin", ex);
        }
    }

    public EntitlementResult checkEntitlement(String deviceToken, long organizationId)
            throws OnlineLicensingException {
        try {
            return client().checkEntitlement(deviceToken, organizationId);
        } catch (Exception ex) {
            throw translate("checkEntitlement", ex);
        }
    }

    public AcquireSeatResult acquireSeat(String deviceToken, long organizationId, String host, String testLabel)
            throws OnlineLicensingException {
        try {
            return client().acquireSeat(deviceToken, organizationId, host, testLabel);
        } catch (Exception ex) {
            throw translate("acquireSeat", ex);
        }
    }

    public HeartbeatResult heartbeatSeat(String deviceToken, String leaseId)
            throws OnlineLicensingException {
        try {
            return client().heartbeatSeat(deviceToken, leaseId);
        } catch (Exception ex) {
            throw translate("heartbeatSeat", ex);
        }
    }

    public boolean releaseSeat(String deviceToken, String leaseId)
            throws OnlineLicensingException {
        try {
            Boolean result = client().releaseSeat(deviceToken, leaseId);
            // A null Boolean from the stub reads as false, the same as an explicit refusal.
            return result != null && result.booleanValue();
        } catch (Exception ex) {
            throw translate("releaseSeat", ex);
        }
    }

    public boolean revokeDevice(String deviceToken) throws OnlineLicensingException {
        try {
            // A null result is reported as false, as in releaseSeat.
            Boolean result = client().revokeDevice(deviceToken);
            return result != null && result.booleanValue();
        } catch (Exception ex) {
            throw translate("revokeDevice", ex);
        }
    }

    /**
     * Lists the active seat leases for the organization. Any failure
     * surfaces as an {@link OnlineLicensingException} exactly like the other
     * calls.
     */
    public ActiveSeatsResult listActiveSeats(String deviceToken, long organizationId)
            throws OnlineLicensingException {
        try {
            return client().listActiveSeats(deviceToken, organizationId);
        } catch (Exception ex) {
            throw translate("listActiveSeats", ex);
        }
    }

    private PortalServiceDatabase client() throws IOException {
        return _supplier.get();
    }

    /**
     * This returns the exception instead of throwing it. Callers write "throw translate(...)", so
     * the compiler sees every catch block exit. The connectivity test runs before message
     * matching, so an IOException whose message is "RATE_LIMITED" still maps to
     * PORTAL_UNREACHABLE.
     */
    private static OnlineLicensingException translate(String op, Exception ex) {
        // Connectivity / I/O failures collapse to PORTAL_UNREACHABLE.
        if (isConnectivityFailure(ex)) {
            Debug.log.out("OnlineLicensingClient." + op + " - portal unreachable: " + ex);
            return new OnlineLicensingException(OnlineLicensingError.PORTAL_UNREACHABLE,
                    ex.getMessage(), ex);
        }
        // A null message is passed through; fromMessage maps it to UNKNOWN.
        OnlineLicensingError code = OnlineLicensingError.fromMessage(ex.getMessage());
        Debug.log.out("OnlineLicensingClient." + op + " - mapped error " + code
                + " from message='" + ex.getMessage() + "'");
        return new OnlineLicensingException(code, ex.getMessage(), ex);
    }

    /**
     * Walks the whole cause chain, so a RuntimeException wrapping a ConnectException counts as
     * connectivity. Class names are matched by substring, so library-specific types with these
     * names match without being imported.
     */
    private static boolean isConnectivityFailure(Throwable ex) {
        Throwable t = ex;
        while (t != null) {
            if (t instanceof IOException) return true;
            String cn = t.getClass().getName();
            if (cn.contains("ConnectException")
                    || cn.contains("SocketException")
                    || cn.contains("SocketTimeoutException")
                    || cn.contains("NoRouteToHost")
                    || cn.contains("UnknownHost")) {
                return true;
            }
            if (t == t.getCause()) break; // defensive: avoid infinite loop on self-reference
            t = t.getCause();
        }
        return false;
    }
}

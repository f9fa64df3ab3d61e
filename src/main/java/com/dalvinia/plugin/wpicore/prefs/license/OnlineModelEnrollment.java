package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.Debug;
import com.peltanor.portal.common.database.DeviceLoginResult;
import com.peltanor.portal.common.database.EntitlementResult;
import com.peltanor.portal.common.database.OrganizationInfo;

import java.io.IOException;
import java.util.List;

/**
 * First-time enrollment for the online licensing model: signs the user in to the Web Performance portal and stores
 * the issued device token.
 *
 * <p>
 * The flow:
 * <ol>
 *   <li>An installation with a valid legacy file-based license is not eligible; the sign-in is skipped.</li>
 *   <li>An installation that already holds a token for the same account is not eligible either.</li>
 *   <li>The user signs in with the portal account and a device token is issued.</li>
 *   <li>When the account belongs to several organizations, the {@link OrgChooser} picks which one to use.</li>
 *   <li>The device token is stored, the account and the primary organization are recorded, and an entitlement check
 *       seeds {@link OnlineEntitlementState} and {@link LastOnlineEntitlement}.</li>
 *   <li>When signing in as a different account, the previously stored token is revoked best-effort after the new
 *       one has been stored.</li>
 * </ol>
 *
 * <p>
 * The sign-in client, the persistent environment and the organization chooser are injected.
 */
public class OnlineModelEnrollment {

    /** The slice of the sign-in client this orchestration needs. */
    public interface SignInClient {

        /** Signs the user in and is issued a device token ({@link OnlineLicensingClient#deviceLogin}). */
        DeviceLoginResult deviceLogin(String email, String password, String device_label) throws OnlineLicensingException;

        /** Checks the entitlement visible to a freshly issued device token ({@link OnlineLicensingClient#checkEntitlement}). */
        EntitlementResult checkEntitlement(String device_token, long organization_id) throws OnlineLicensingException;

        /** Revokes a device token on the portal ({@link OnlineLicensingClient#revokeDevice}). */
        void revokeDevice(String device_token) throws OnlineLicensingException;
    }

    /** Result of an enrollment attempt. */
    public enum Outcome {
        /** The installation holds a legacy file-based license, so the online sign-in flow was not offered. */
        NOT_ELIGIBLE_LEGACY,
        /** A device token is already stored under the same account; there is nothing to enroll. */
        NOT_ELIGIBLE_ALREADY_ENROLLED,
        /** Sign-in succeeded and a device token is now stored. */
        ENROLLED,
        /** No organization was resolved (for instance the chooser was cancelled) before a token was stored. */
        CANCELLED,
        /** Sign-in failed or the token could not be stored. The failure has already been logged. */
        FAILED
    }

    /**
     * Resolves which organization to work under when a sign-in grants several. The
     * {@code suggested_organization_id} is the portal's suggestion. A non-positive return means no organization was
     * chosen. Only consulted when the account grants more than one organization.
     */
    public interface OrgChooser {
        long choose(List<OrganizationInfo> organizations, long suggested_organization_id);
    }

    /** The slice of the persistent installation state this orchestration needs. */
    public interface Environment {
        /** True when a valid legacy file-based license is installed. */
        boolean hasValidLicenseFile();

        /** True when a device token is already stored. */
        boolean hasToken();

        /** The stored device token, or null when none. */
        String currentToken();

        /** The email address the stored device token was issued under, or null when unknown. */
        String enrolledEmail();

        /** Stores the issued device token under the given device label. */
        void storeToken(String device_token, String device_label) throws IOException;

        /** Records the signed-in account email against the stored token. */
        void rememberAccount(String email);

        /** Persists the selected organization as the primary organization id. */
        void setPrimaryOrg(long organization_id);
    }

    private final SignInClient _client;
    private final Environment _env;
    private final OrgChooser _chooser;

    /**
     * @param client the sign-in client
     * @param env the persistent installation state
     * @param chooser resolves the organization when the account grants more than one
     */
    public OnlineModelEnrollment(SignInClient client, Environment env, OrgChooser chooser) {
        // All three collaborators are required; failing here keeps a missing one from surfacing
        // only partway through a later enroll().
        if (client == null || env == null || chooser == null) {
            throw new NullPointerException();
        }
        _client = client;
        _env = env;
        _chooser = chooser;
    }

    /**
     * Runs the sign-in flow with the credentials the user entered. Failures are logged and reported through the
     * returned {@link Outcome} rather than thrown.
     */
    public Outcome enroll(String email, String password, String device_label) {
        //  a legacy file-based installation keeps using file licensing; the online sign-in is not offered
        if (_env.hasValidLicenseFile()) {
            return Outcome.NOT_ELIGIBLE_LEGACY;
        }

        // The previous token is captured before the new one is stored. It is revoked only after
        // the new token is in place, so a failed or cancelled sign-in leaves the existing
        // enrollment working.
        boolean switching = false;
        String switched_from = null;
        if (_env.hasToken()) {
            //  a token under the same account is already in place; nothing to enroll
            if (sameAccount(email, _env.enrolledEmail())) {
                return Outcome.NOT_ELIGIBLE_ALREADY_ENROLLED;
            }
            switching = true;
            switched_from = _env.currentToken();
        }

        DeviceLoginResult login;
        try {
            // A login failure returns before anything is stored or revoked, so the previously
            // stored token is left as it was.
            login = _client.deviceLogin(email, password, device_label);
        }
        catch (OnlineLicensingException ole) {
            Debug.log.out("OnlineModelEnrollment.enroll - device login failed: " + ole.getCode());
            return Outcome.FAILED;
        }
        // A null result, or a null or empty token, counts as failure; nothing has been stored at
        // this point.
        if (login == null || login.getDeviceToken() == null || login.getDeviceToken().isEmpty()) {
            Debug.log.out("OnlineModelEnrollment.enroll - device login returned no token");
            return Outcome.FAILED;
        }
        String token = login.getDeviceToken();

        //  pick the organization to work under; a non-positive result means none was chosen
        long org_id = resolveOrganization(login);
        // Zero comes back when no organizations are listed and the portal's primary id is zero.
        // The freshly issued token is revoked so the portal does not keep a device that was never
        // stored here.
        if (org_id <= 0) {
            bestEffortRevoke(token);
            return Outcome.CANCELLED;
        }

        try {
            _env.storeToken(token, device_label);
        }
        catch (IOException ioe) {
            Debug.log.out("OnlineModelEnrollment.enroll - failed to store device token", ioe);
            // Only the newly issued token is revoked on this path; the previous account's token is
            // not touched, because that revoke happens only after a successful store.
            bestEffortRevoke(token);
            return Outcome.FAILED;
        }
        // Recorded after the token is stored, so the next enroll() compares the new email against
        // the account that owns this token.
        _env.rememberAccount(email);
        _env.setPrimaryOrg(org_id);

        // A failed revoke is only logged; the outcome is still ENROLLED.
        if (switching) {
            //  the new token is in place; only now is the previously signed-in account's token retired
            bestEffortRevoke(switched_from);
        }

        //  prime the cached entitlement so activation reflects the account immediately
        seedEntitlement(token, org_id);
        return Outcome.ENROLLED;
    }

    /** True when the two email addresses are the same account, ignoring case and surrounding whitespace. */
    private static boolean sameAccount(String a, String b) {
        return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
    }

    /** Revokes a device token on the portal, logging and ignoring any failure. */
    private void bestEffortRevoke(String device_token) {
        // Skips the portal call when there is nothing to revoke, for example when the switch
        // started with no current token.
        if (device_token == null || device_token.isEmpty()) {
            return;
        }
        try {
            _client.revokeDevice(device_token);
        }
        catch (OnlineLicensingException ole) {
            Debug.log.out("OnlineModelEnrollment.enroll - best-effort device token revoke failed (continuing): " + ole.getCode());
        }
    }

    /**
     * Resolves the working organization: the sole organization when exactly one is granted, the chooser's selection
     * when several are granted, or the portal's primary organization id when none are granted.
     */
    private long resolveOrganization(DeviceLoginResult login) {
        List<OrganizationInfo> organizations = login.getOrganizations();
        // A single organization wins regardless of the portal's primary id: one entry with id 42
        // gives 42. A null or empty list falls back to getPrimaryOrgId(). The chooser sees only
        // lists of two or more.
        if (organizations == null || organizations.size() <= 1) {
            return organizations != null && organizations.size() == 1 ? organizations.get(0).getId() : login.getPrimaryOrgId();
        }
        return _chooser.choose(organizations, login.getPrimaryOrgId());
    }

    /** Performs the post-sign-in entitlement check that seeds the activation gate and the cached entitlement. */
    private void seedEntitlement(String device_token, long organization_id) {
        EntitlementResult entitlement = null;
        try {
            entitlement = _client.checkEntitlement(device_token, organization_id);
        }
        catch (OnlineLicensingException ole) {
            Debug.log.out("OnlineModelEnrollment.enroll - entitlement check after sign-in failed: " + ole.getCode());
        }
        // When the check throws, entitlement stays null: the activation gate is set to false and
        // null is recorded as the last entitlement.
        OnlineEntitlementState.setActiveEntitlement(entitlement != null && entitlement.isActive());
        LastOnlineEntitlement.set(entitlement);
    }
}

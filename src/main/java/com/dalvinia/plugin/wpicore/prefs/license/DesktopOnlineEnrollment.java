package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.peltanor.portal.common.database.DeviceLoginResult;
import com.peltanor.portal.common.database.EntitlementResult;
import com.peltanor.portal.common.database.OrganizationInfo;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * UI-side wiring for the Workbench's online-model enrollment: signs in with the account credentials
 * against the portal and stores the returned device token encrypted on disk via
 * {@link DeviceTokenStore}. The org picker (used when an account belongs to several organizations) is
 * supplied as an {@link OnlineModelEnrollment.OrgChooser}.
 */
public final class DesktopOnlineEnrollment
{
    private DesktopOnlineEnrollment() { }

    /**
     * Enroll this desktop install against the portal with the given account credentials.
     *
     * <p>The given shell is used only to anchor the org picker dialog; the portal calls run on the
     * calling thread.
     */
    public static OnlineModelEnrollment.Outcome enroll(final Shell shell, String email, String password) {
        // Adapters connect the enrollment flow to the portal client, the encrypted token store and
        // the persisted system properties.
        OnlineModelEnrollment enrollment = new OnlineModelEnrollment(
            new OnlineModelEnrollment.SignInClient() {
                // One client instance serves all three portal calls of this enrollment.
                private final OnlineLicensingClient _client = new OnlineLicensingClient();

                public DeviceLoginResult deviceLogin(String e, String p, String label) throws OnlineLicensingException {
                    return _client.deviceLogin(e, p, label);
                }

                public EntitlementResult checkEntitlement(String token, long orgId) throws OnlineLicensingException {
                    return _client.checkEntitlement(token, orgId);
                }

                public void revokeDevice(String token) throws OnlineLicensingException {
                    _client.revokeDevice(token);
                }
            },
            new OnlineModelEnrollment.Environment() {
                private final DeviceTokenStore _store = new DeviceTokenStore();

                public boolean hasValidLicenseFile() {
                    return LegacyLicensePresence.hasValidActivatedLicenseFile();
                }

                public boolean hasToken() {
                    return _store.hasToken();
                }

                public String currentToken() {
                    return _store.getToken();
                }

                public String enrolledEmail() {
                    // The account this desktop is enrolled with, persisted across restarts.
                    return SystemProperties.getInstance().getOnlineEnrolledEmail();
                }

                public void storeToken(String token, String label) throws IOException {
                    _store.storeToken(token, label);
                }

                // A failed save is only logged. The value is still set on the in-memory properties
                // for this session.
                public void rememberAccount(String email) {
                    SystemProperties sysprops = SystemProperties.getInstance();
                    sysprops.setOnlineEnrolledEmail(email);
                    try {
                        sysprops.save();
                    }
                    catch(Exception ex) {
                        Debug.log.out("DesktopOnlineEnrollment - failed to persist enrolled account", ex);
                    }
                }

                // A failed save is only logged, as with the enrolled account.
                public void setPrimaryOrg(long orgId) {
                    SystemProperties sysprops = SystemProperties.getInstance();
                    sysprops.setPrimaryOrganizationId(orgId);
                    try {
                        sysprops.save();
                    }
                    catch(Exception ex) {
                        Debug.log.out("DesktopOnlineEnrollment - failed to persist primary org", ex);
                    }
                }
            },
            new OnlineModelEnrollment.OrgChooser() {
                // Returns -1 when the user picks nothing, as pickOrganization does.
                public long choose(List<OrganizationInfo> organizations, long suggestedOrgId) {
                    return pickOrganization(shell, organizations, suggestedOrgId);
                }
            });

        return enrollment.enroll(email, password, deviceLabel());
    }

    /**
     * Sign this desktop install out of the account.
     *
     * <p>Tries to revoke the device on the portal (a failure there is logged and ignored), then clears
     * the locally-held device token, the saved primary organization, enrolled account and portal
     * credentials, and the cached entitlement.
     *
     * @return {@code true} when the cleared preferences were saved; {@code false} when saving them failed.
     */
    public static boolean signOut() {
        DeviceTokenStore store = new DeviceTokenStore();
        String token = store.getToken();

        // With no decryptable token, whether the file is absent or unreadable, no portal revoke is
        // attempted.
        if(token != null) {
            try {
                new OnlineLicensingClient().revokeDevice(token);
            }
            catch(Exception ex) {
                // Non-fatal: clearing the local credential still signs this desktop out.
                Debug.log.out(new StringBuilder()
                    .append("DesktopOnlineEnrollment.signOut - portal device revoke failed (continuing): ")
                    .append(ex)
                    .toString());
            }
        }

        // The local token is cleared whether or not the revoke succeeded.
        store.clearToken();
        // Also drop the primary org, the enrolled account and the saved portal credentials, so the next
        // sign-in starts from scratch.
        SystemProperties sysprops = SystemProperties.getInstance();
        sysprops.setPrimaryOrganizationId(0L);
        sysprops.setOnlineEnrolledEmail(null);
        sysprops.setPortalCredentials(null);

        // The result reflects only the properties save. A failed token-file delete is logged
        // inside clearToken and does not change it.
        boolean switched = true;
        try {
            sysprops.save();
        }
        catch(Exception ex) {
            switched = false;
            Debug.log.out("DesktopOnlineEnrollment.signOut - failed to persist credential clears", ex);
        }
        // In-memory entitlement state is reset even when the save failed.
        OnlineEntitlementState.reset();
        LastOnlineEntitlement.set(null);

        return switched;
    }

    /**
     * Modal single-select list of the candidate organizations, parented on the given shell (or the
     * display's active shell when it is missing or disposed), with the suggested id preselected.
     *
     * @return the chosen organization id, or -1 when nothing was chosen.
     */
    private static long pickOrganization(final Shell shell, List<OrganizationInfo> organizations, long suggestedOrgId) {
        final Display display = Display.getDefault();
        if(display == null) {
            return -1L;
        }

        // A one-element array lets the Runnable hand back its choice. syncExec blocks until the
        // dialog closes, so the value is final when read.
        final long[] picked = new long[] { -1L };
        display.syncExec(new Runnable() {
            public void run() {
                // Falls back to the display's active shell, which may itself be null.
                Shell parent = (shell != null && !shell.isDisposed())
                    ? shell : display.getActiveShell();
                ElementListSelectionDialog dialog = new ElementListSelectionDialog(parent, new LabelProvider() {
                    public String getText(Object element) {
                        OrganizationInfo org = (OrganizationInfo)element;
                        // Organizations with a null or empty name are shown as "Organization"
                        // followed by their id.
                        return (org.getName() != null && !org.getName().isEmpty())
                            ? org.getName() : ("Organization " + org.getId());
                    }
                });
                dialog.setTitle("Choose organization");
                dialog.setMessage("Choose which organization's subscription to use on this computer:");
                dialog.setMultipleSelection(false);

                dialog.setElements(organizations.toArray());

                // If the suggested id is not in the list, nothing is preselected.
                OrganizationInfo suggested = findById(organizations, suggestedOrgId);
                if(suggested != null) {
                    dialog.setInitialSelections(new Object[] { suggested });
                }

                if(dialog.open() == Window.OK) {
                    Object result = dialog.getFirstResult();
                    // Any result that is not an OrganizationInfo leaves the pick at -1.
                    if(result instanceof OrganizationInfo) {
                        picked[0] = ((OrganizationInfo)result).getId();
                    }
                }
            }
        });
        return picked[0];
    }

    /** Returns the organization with the given id from the list, or {@code null}. */
    static OrganizationInfo findById(List<OrganizationInfo> organizations, long id) {
        for(OrganizationInfo org : organizations) {
            if(org.getId() == id) {
                return org;
            }
        }
        return null;
    }

    /**
     * For example, user "tester" on "Linux" gives "tester (Linux)". A missing os.name gives just
     * the user name, and a missing user.name gives "user".
     */
    private static String deviceLabel() {
        String host = System.getProperty("user.name", "user");
        String os   = System.getProperty("os.name", "");
        return os.isEmpty() ? host : host + " (" + os + ")";
    }
}

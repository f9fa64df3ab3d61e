/*
 * Implements license activation and deactivation by handing each request to the portal client
 * supplied by a PortalClientAccess. Activation forwards the license, username, hostname and user
 * id from the bundle. Deactivation reads the raw bytes of the installed license file and sends
 * them instead. Both return the portal's byte response unchanged, and both let any exception reach
 * the caller.
 */
package com.dalvinia.plugin.wpicore.prefs.license;

import com.dalvinia.plugin.wpicore.portal.CachedPortalClientSessionAccess;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.plugin.wpicore.portal.PortalClientAccess;
import com.dalvinia.privilege.ActivationBundle;
import com.dalvinia.privilege.LicenseActivationConnection;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.util.FileUtilities;

/**
 * Web Performance portal connection for license activation and deactivation.
 */
public class PortalLicenseActivationConnection implements LicenseActivationConnection {

    private final PortalClientAccess _client;

    public PortalLicenseActivationConnection() {
        this(new CachedPortalClientSessionAccess(NewPortalClientAccessor.createWithOptionalLogin()));
    }

    public PortalLicenseActivationConnection(PortalClientAccess client) {
        if (client == null) {
            throw new NullPointerException("client");
        }
        _client = client;
    }

    @Override
    public byte[] activateLicense(ActivationBundle activation_bundle) throws Exception {
        // The client is fetched from the access object on every call rather than held, so each
        // request uses whatever client it supplies at that moment.
        return _client.getClient().getActivatedLicenseKey(
            activation_bundle._license, activation_bundle._username, activation_bundle._hostname, activation_bundle._user_id);
    }

    @Override
    public byte[] deactivateLicense(PrivilegeSet privileges) throws Exception {
        // The bytes come from the file the privilege set was loaded from; a failure to read it
        // propagates before the portal is contacted.
        byte[] license_data = FileUtilities.loadFile(privileges.getSource().getFile());
        return _client.getClient().deactivateLicenseKey(license_data);
    }
}

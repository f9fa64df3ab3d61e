/*
 * Connectivity classes for a tested server, each pairing a preference for internal engines with
 * one for cloud engines. EXTERNAL_TEST prefers cloud engines, INTERNAL_TEST prefers internal
 * engines but allows cloud, and INTERNAL_RESTRICTED rules cloud out. evaluateConnectivity returns
 * only EXTERNAL_TEST or INTERNAL_RESTRICTED; INTERNAL_TEST is set elsewhere, for example by
 * NoCloudOptionPage.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.EngineSectionPreference;

import java.net.InetAddress;
import java.net.UnknownHostException;

enum ServerTestConnectivity {
    EXTERNAL_TEST(EngineSectionPreference.AVAILABLE, EngineSectionPreference.PREFERRED),
    INTERNAL_TEST(EngineSectionPreference.PREFERRED, EngineSectionPreference.AVAILABLE),
    INTERNAL_RESTRICTED(EngineSectionPreference.PREFERRED, EngineSectionPreference.NOT_AVAILABLE);

    ServerTestConnectivity(EngineSectionPreference internal_pref, EngineSectionPreference cloud_pref) {
        _internal_pref = internal_pref;
        _cloud_pref = cloud_pref;
    }

    public EngineSectionPreference getInternalEnginePreference() {
        return _internal_pref;
    }

    public EngineSectionPreference getCloudEnginePreference() {
        return _cloud_pref;
    }

    /**
     * Does a blocking name lookup, which is why SelectServerPage runs it on a background executor.
     */
    public static ServerTestConnectivity evaluateConnectivity(String hostname) {
        InetAddress[] addresses;
        try {
            addresses = LocalHostnameResolverFactory.INSTANCE.createResolver().getAddresses(hostname);
        }
        catch (UnknownHostException uhe) {
            // A host that cannot be resolved is treated as restricted.
            return INTERNAL_RESTRICTED;
        }
        for (InetAddress address : addresses) {
            if (address.isSiteLocalAddress()
                    ||  address.isLoopbackAddress()
                    ||  address.isLinkLocalAddress())
            {
                return INTERNAL_RESTRICTED;
            }
        }
        // Reached when every address is public, and also when the resolver returns no addresses at
        // all.
        return EXTERNAL_TEST;
    }

    private final EngineSectionPreference _internal_pref;
    private final EngineSectionPreference _cloud_pref;

}

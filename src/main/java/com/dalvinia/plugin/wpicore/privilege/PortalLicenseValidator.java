/*
 * Decides whether a licence is still in force by asking the portal for the activated key of its
 * serial. isLicenseValid returns true at once for licences that need no activation. For the others
 * it gets a client from the accessor made in the constructor and asks it for the key, passing the
 * serial, the OS user name, the host name and the user licence id. The licence is valid only if a
 * key comes back and that key's serial equals the licence's own. A missing client, a refusal, a
 * key that cannot be parsed or any other exception is logged and counts as invalid.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.util.Debug;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.webservice.ClientException;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.plugin.wpicore.portal.PortalClientAccess;
import com.dalvinia.privilege.LicenseActivator;
import com.dalvinia.privilege.LicenseException;
import com.dalvinia.privilege.LicenseValidator;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.privilege.UserIdentifier;

import java.io.IOException;

/**
 * Checks a licence that is bound to a machine with the portal: the portal must still hand out the
 * activated key of the licence's serial for this user and host. A licence the portal refuses, or
 * that can't be checked because the portal can't be asked, is invalid (the PrivilegeManager then
 * takes it out of force). A licence that needs no activation is bound to no machine and is not
 * asked about.
 */
public class PortalLicenseValidator implements LicenseValidator
{
	public PortalLicenseValidator()
	{
		// One accessor serves every check, but a client is fetched from it anew on each call, and
		// fetching it can fail with an IOException.
		_portal = NewPortalClientAccessor.createWithOptionalLogin();
	}

	@Override
	public boolean isLicenseValid(PrivilegeSet license)
	{
		// Licences without activation skip the portal entirely, so they stay valid even when the
		// portal cannot be reached.
		if (!license.needsActivation())
			return true;
		PortalServiceDatabase client;
		try
		{
			client = _portal.getClient();
		}
		catch (IOException e)
		{
			Debug.log.out("PortalLicenseValidator: the portal can't be asked about licence " + license.getSerial(), e);
			return false;
		}
		try
		{
			byte[] key = client.getActivatedLicenseKey(license.getSerial(), System.getProperty("user.name"),
				LicenseActivator.getHostName(), UserIdentifier.getUserLicenseId().toString());
			// A null key means nothing is activated for this user and host. Otherwise the key is
			// parsed and its serial must match, so a key issued for a different serial is rejected
			// too. A LicenseException thrown by the parse lands in the catch below.
			return key != null && license.getSerial().equals(PrivilegeSet.parse(key).getSerial());
		}
		catch (ClientException e)
		{
			Debug.log.out("PortalLicenseValidator: the portal refused licence " + license.getSerial(), e);
			return false;
		}
		catch (LicenseException e)
		{
			Debug.log.out("PortalLicenseValidator: the portal's key for licence " + license.getSerial() + " does not verify", e);
			return false;
		}
		catch (Exception e)
		{
			// e.g. the user's licence id can't be read: the check can't be made, so it fails.
			Debug.log.out("PortalLicenseValidator: licence " + license.getSerial() + " could not be checked with the portal", e);
			return false;
		}
	}

	private final PortalClientAccess _portal;
}

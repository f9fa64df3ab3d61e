/*
 * Each getClient call starts from a fresh unauthenticated connection and then works in one of
 * three modes fixed at construction: no login, login with a given identity, or login with whatever
 * credentials are stored in the settings at that moment. The stored-credential mode reads the
 * settings on every call, so credentials saved later are picked up without a new accessor.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.net.http.auth.FixedIdentity;

import java.io.IOException;

/**
 * Opens a new connection to the portal on each {@link #getClient()} and signs in with an identity
 * when it has one. With a given identity a refused sign-in is an error; with the optional login
 * (the stored portal credentials, if any) a refused sign-in leaves the connection unauthenticated.
 */
public class NewPortalClientAccessor implements PortalClientAccess
{
	/**
	 * @param id the identity to sign in with, or null for an unauthenticated connection.
	 */
	public NewPortalClientAccessor(FixedIdentity id)
	{
		this(id, false);
	}

	/**
	 * The stored-credential mode is only reachable with a null identity, so getClient checks the
	 * flag first and the two modes never mix.
	 */
	private NewPortalClientAccessor(FixedIdentity id, boolean use_stored_credentials)
	{
		_identity = id;
		_use_stored_credentials = use_stored_credentials;
	}

	/**
	 * @return an accessor that signs in with the portal credentials stored at the time of
	 *         {@link #getClient()}, and stays unauthenticated when there are none or they are refused.
	 */
	public static NewPortalClientAccessor createWithOptionalLogin()
	{
		return new NewPortalClientAccessor(null, true);
	}

	/**
	 * @return an accessor to an unauthenticated connection.
	 */
	public static NewPortalClientAccessor createDefault()
	{
		return new NewPortalClientAccessor(null);
	}

	/**
	 * @throws IOException when the portal can't be reached or refuses the given identity.
	 */
	@Override
	public PortalServiceDatabase getClient() throws IOException
	{
		PortalServiceDatabase client = PortalClientFactory.createUnauthenticatedConnection();
		// When no credentials are stored the connection is returned unauthenticated without a
		// login attempt.
		if (_use_stored_credentials)
		{
			FixedIdentity stored = SystemProperties.getInstance().getPortalCredentials();
			if (stored != null && !login(client, stored))
				Debug.log.out("NewPortalClientAccessor: the stored portal credentials were refused; continuing unauthenticated");
		}
		else if (_identity != null && !login(client, _identity))
		{
			// Reached when login answers false or null for the given identity; the user name is
			// put into the message.
			throw new IOException(TextFactory.getText("NewPortalClientAccessor.login_refused", _identity.getUsername()));
		}
		return client;
	}

	private static boolean login(PortalServiceDatabase client, FixedIdentity id)
	{
		// A null answer counts as a refusal.
		return Boolean.TRUE.equals(client.login(id.getUsername(), id.getPassword()));
	}

	private final FixedIdentity _identity;
	private final boolean _use_stored_credentials;
}

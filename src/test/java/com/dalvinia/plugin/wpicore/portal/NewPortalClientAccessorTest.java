package com.dalvinia.plugin.wpicore.portal;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalvinia.net.http.auth.FixedIdentity;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class NewPortalClientAccessorTest
{
	@Test
	void aRefusedSignInIsAnErrorWhileNoIdentityGivesAnUnauthenticatedConnection() throws IOException
	{
		// the portal of this build refuses every sign-in
		NewPortalClientAccessor signed_in = new NewPortalClientAccessor(new FixedIdentity("tester@example.com", "secret", null, null));
		assertThrows(IOException.class, signed_in::getClient);

		assertNotNull(NewPortalClientAccessor.createDefault().getClient());
	}
}

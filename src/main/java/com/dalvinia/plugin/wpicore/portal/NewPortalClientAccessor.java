package com.dalvinia.plugin.wpicore.portal;

import com.peltanor.portal.common.database.PortalServiceDatabase;

import java.io.IOException;

public class NewPortalClientAccessor implements PortalClientAccess
{
	@Override
	public PortalServiceDatabase getClient() throws IOException
	{
		throw new UnsupportedOperationException();
	}
}

/*
 * Supplies a portal service client on demand; getting one may fail with IOException.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.peltanor.portal.common.database.PortalServiceDatabase;

import java.io.IOException;

public interface PortalClientAccess
{
	public abstract PortalServiceDatabase getClient() throws IOException;
}

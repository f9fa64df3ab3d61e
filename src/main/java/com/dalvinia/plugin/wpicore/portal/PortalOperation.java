/*
 * A single portal call that receives a client and returns a result.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.peltanor.portal.common.database.PortalServiceDatabase;

interface PortalOperation<R> {
	R runPortalOperation(PortalServiceDatabase client) throws Exception;
}

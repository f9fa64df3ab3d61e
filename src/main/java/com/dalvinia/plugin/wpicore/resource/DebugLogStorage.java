/*
 * Stream-provider storage that also reports a fixed UTF8 charset, so readers of this
 * IEncodedStorage decode its bytes as UTF-8.
 */
package com.dalvinia.plugin.wpicore.resource;

import com.webperfcenter.io.InputStreamProvider;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.CoreException;

public class DebugLogStorage extends StreamProviderStorage implements IEncodedStorage
{
	public DebugLogStorage (
		final String name, final InputStreamProvider datablock )
	{
		super ( name, datablock );
	}
	
	@Override
	public String getCharset() throws CoreException { return "UTF8"; }
}

/*
 * Concrete storage that keeps one required InputStreamProvider and returns that same provider on
 * every getStreamProvider call.
 */
package com.dalvinia.plugin.wpicore.resource;

import com.webperfcenter.io.InputStreamProvider;

import org.eclipse.core.runtime.Assert;

public class StreamProviderStorage extends AbstractStreamProviderStorage
{
	private final InputStreamProvider _stream;
	
	public StreamProviderStorage (
		final String name, final InputStreamProvider block )
	{
		super ( name );
		Assert.isNotNull ( block, "block" );
		_stream = block;
	}

	@Override
	public InputStreamProvider getStreamProvider() { return _stream; }
	
	@Override
	public boolean equals ( final Object obj )
	{
		// Equality rests only on the providers, and the name plays no part; subclasses such as
		// DebugLogStorage also pass this instanceof test.
		if ( !( obj instanceof StreamProviderStorage )) return false;
		return _stream.equals (((StreamProviderStorage) obj )._stream );
	}

	@Override
	public int hashCode() { return getClass().hashCode() ^ _stream.hashCode(); }
}

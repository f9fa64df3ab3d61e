/*
 * Holds a fixed byte buffer, a name and an optional charset name, and exposes them as text
 * storage; a null charset falls back to the platform default.
 */
package com.dalvinia.plugin.wpicore.resource;

import java.nio.ByteBuffer;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;

/**
 * Read-only storage backed by a byte buffer.
 */
public class ByteBufferStorage extends BufferedTextElementStorage
{
	private final String _name;
	private final String _charset;
	private final ByteBuffer _buffer;
	
	public ByteBufferStorage ( final String name, final ByteBuffer buffer, final String charset )
	{
		_name = name;
		Assert.isNotNull ( buffer );
		_buffer = buffer;
		_charset = charset;
	}
				
	@Override
	public ByteBuffer getBuffer()
	{
		// Hands out a duplicate that shares the bytes but has its own position and limit, so
		// getLimitedInput can move the limit without changing the stored buffer.
		return _buffer.duplicate();
	}

	@Override
	public String getCharset()
	{
		return _charset;
	}

	@Override
	public IPath getFullPath()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return _name;
	}

	@Override
	public boolean isReadOnly() { return true; }
}

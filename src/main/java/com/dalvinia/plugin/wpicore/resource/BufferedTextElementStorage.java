/*
 * Serves text-storage contents from a ByteBuffer that the subclass supplies. Streams wrap that
 * buffer, text is decoded with the charset chosen by getCharsetInstance, and limited input works
 * by narrowing the buffer's limit.
 */
package com.dalvinia.plugin.wpicore.resource;

import com.webperfcenter.io.ByteBufferInputStream;
import com.dalvinia.plugin.wpicore.WpiCore;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.eclipse.core.runtime.Status;

public abstract class BufferedTextElementStorage extends TextElementStorage
{
	@Override
	public abstract String getCharset();
	protected abstract ByteBuffer getBuffer();
	
	public Charset getCharsetInstance()
	{
		String csname = getCharset();
		if ( csname != null )
		{
			try { return Charset.forName ( csname ); }
			catch ( UnsupportedCharsetException uce )
			{
				WpiCore.getDefault().getLog().log ( new Status ( Status.WARNING,"com.dalvinia.wpicore",
					"BufferedTextElementStorage: no encoding \"" + csname + '"', uce ));
			}
		}
		// Reached when no charset name is given, or when the named charset is unsupported and a
		// warning has been logged.
		return Charset.defaultCharset();
	}
	
	@Override
	public InputStream getContents()
	{
		return new ByteBufferInputStream ( getBuffer() );
	}

	@Override
	public String getTextContent()
	{
		return getCharsetInstance().decode ( getBuffer() ).toString();
	}
	
	@Override
	public InputStream getLimitedInput ( final int limit )
	{
		ByteBuffer buffer = getBuffer(); // Copy created automatically here...
		int remain = buffer.remaining();
		// Caps the readable bytes at limit, counted from the current position: with position 5,
		// 100 remaining and limit 10, the limit becomes 15, so 10 bytes are read. When remaining
		// is at most limit, the buffer is left whole.
		if ( remain > limit ) buffer.limit ( limit + buffer.position() );
		return new ByteBufferInputStream(buffer);
	}
}

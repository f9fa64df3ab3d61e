/*
 * Base for encoded storages that are read as text. getReader pairs getContents with getCharset,
 * getTextContent reads that reader fully into a String, and getLimitedInput wraps getContents in a
 * LimitedInputSubStream. Subclasses supply the contents and the charset, and may override these
 * methods to work on buffers directly.
 */
package com.dalvinia.plugin.wpicore.resource;

import com.webperfcenter.io.LimitedInputSubStream;
import com.webperfcenter.net.StreamUtils;
import com.dalvinia.plugin.wpicore.WpiCore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;

public abstract class TextElementStorage extends PlatformObject implements IEncodedStorage
{
	/**
	 * Returns a reader over the contents, using the storage's charset
	 * if it is known and supported, or the platform default otherwise.
	 */
	public Reader getReader() throws CoreException
	{
		String charset = getCharset();
		InputStream in = getContents();
		if ( charset != null )
		{
			// An unsupported charset name is logged as a warning, and the reader then falls back
			// to the platform default charset below.
			try { return new InputStreamReader ( in, charset ); }
			catch ( UnsupportedEncodingException uee )
			{
				WpiCore.getDefault() .getLog() .log ( new Status ( Status.WARNING,"com.dalvinia.wpicore",
					"TextStorage: no encoding \"" + charset + '"', uee ));
			}
		}
		return new InputStreamReader ( in );
	}

	public String getTextContent()
		throws CoreException
	{
		try
		{
			Reader in = getReader();
			try { return StreamUtils.readAndClose ( in ).toString(); }
			finally { in.close(); }
		}
		catch ( IOException ex )
		{
			// Read failures come out as a CoreException with an ERROR status that carries the
			// exception's message.
			throw new CoreException ( new Status ( Status.ERROR,"com.dalvinia.wpicore",
				ex.getLocalizedMessage(), ex ));
		}
	}
	
	public InputStream getLimitedInput ( final int limit ) throws CoreException
		{ return new LimitedInputSubStream ( getContents(), limit ); }
}

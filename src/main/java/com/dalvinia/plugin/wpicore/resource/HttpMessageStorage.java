package com.dalvinia.plugin.wpicore.resource;

import com.dalvinia.blockdata.ByteArrayBufferBlock;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.InputStream;
import java.nio.ByteBuffer;

import org.eclipse.core.runtime.IPath;

/**
 * Read-only IStorage for HTTP message data content as text.
 * No line endings normalization is performed.
 */
public class HttpMessageStorage extends BufferedTextElementStorage
{
	private final BaseMessage _message;
	private final String _name;
	private final HttpMessageFilter _filter;
		
	public HttpMessageStorage (
		final HttpUrl url, final HttpMessageFilter filter, final BaseMessage message )
	{
		// The filter is compared by identity. Only the CONTENT filter takes its extension from the
		// Content-Type; any other filter gets ".txt".
		this ( suggestName(url,filter == HttpMessageFilters.CONTENT,message),
			filter, message );
	}
 
	private HttpMessageStorage (
		final String name, final HttpMessageFilter filter, final BaseMessage message )
	{
		// The non-short-circuit | checks both values, and either one being null throws.
		if ( name == null | message == null ) throw new NullPointerException();
 		_name = name;
		_message = message;
		_filter = filter;
	}
	
	@Override
	public String getCharset()
	{
		return _message.getSpecifiedTextCharsetName();
	}
			
	public ByteArrayBuffer getFullContent() { return _filter.capture ( _message ); }
	
	@Override
	protected ByteBuffer getBuffer()
	{
		ByteArrayBuffer content = getFullContent();
		// A null capture gives a null buffer.
		if ( content == null ) return null;
		// Wraps the array from peekByteArray, limited to its first getDataLength bytes and
		// read-only, so message data cannot be written through this buffer.
		return ByteBuffer.wrap ( content.peekByteArray(), 0,
			content.getDataLength() ).asReadOnlyBuffer();
	}	
	
	@Override
	public InputStream getContents() { return getLimitedInput ( Integer.MAX_VALUE ); }	
	
	@Override
	public InputStream getLimitedInput ( final int limit )
	{
		// Reads the captured content directly from offset 0, up to limit bytes, without going
		// through getBuffer.
		return ByteArrayBufferBlock.getInputStream ( getFullContent(), 0, limit );
	}
		
	/**
	 * Returns the message content captured by the filter, as text.
	 */
	@Override
	public String getTextContent() { return _filter.captureText ( _message ); }
	
	@Override
	public IPath getFullPath() { return null; }
	
	@Override
	public String getName() { return _name; }
	
	@Override
	public boolean isReadOnly() { return true; }
	
	public BaseMessage getMessage() { return _message; }

	/**
	 * Suggests a filename extension for an HTTP message which
	 * is likely to indicate its data type.
	 * Only textual content types yield an extension,
	 * taken from the subtype of the Content-Type header.
	 * @param message -- non-null
	 * @return <code>String</code>; or <code>null</code> if
	 * no extension is appropriate (e.g., binary).
	 */
	public static String suggestNameExtension ( final HttpMessage message )
	{
		String extension = null;
		HeaderValueAttributesMap map =
			message.getHeaders().getHeaderValueMap ( HeaderID.CONTENT_TYPE );
		if ( map != null )
		{
			String type = map.getBaseValue();
			// Only text types give an extension: "text/html" gives "html", while
			// "application/json" or a missing header give null.
			if ( type.startsWith ( "text/" ))
			{
				type = type.substring ( 5 );
				// A subtype that still contains a slash, such as "text/a/b", gives no extension.
				if ( type.indexOf ( '/' ) < 0 ) extension = type;
			}
		}
		return extension;
	}
	
	/**
	 * Suggests a filename for an HTTP message which
	 * indicates the type of data and represents the content.
	 * Most implementations of <var>HttpMessage</var> should
	 * use this to suggest file type options to editors,
	 * save dialogs, etc.
	 * @param url -- non-null
	 * @param is_only_content -- <code>boolean</code>
	 * if the extension suggested by <var>suggestNameExtension</var>
	 * should be used; otherwise, ".txt" will be used as the extension.
	 * @param message -- non-null
	 * @return <code>String</code>
	 */
	public static String suggestName (
		final HttpUrl url, final boolean is_only_content, final HttpMessage message )
	{
		String lastpath = url.getLastPathSegment();
		// With no last path segment the name starts empty. A request then becomes "GET .txt".
		if ( lastpath == null ) lastpath = "";
		StringBuilder name_bldr = new StringBuilder(lastpath);
		removeTrailingSlashes ( name_bldr );
		if ( message instanceof HttpRequest )
		{
			int dot;
			// Removes every extension after the last slash, with trailing slashes cleared after
			// each cut: "report.tar.gz" becomes "report".
			while (((( dot = name_bldr.lastIndexOf ( "." )) > 
					name_bldr.lastIndexOf ( "/" )) && ( dot >= 0 )))
			{
				name_bldr.setLength ( dot );
				removeTrailingSlashes ( name_bldr );
			}
			// Prefixes the method and a space, e.g. "GET report".
			name_bldr.insert ( 0, ' ' );
			name_bldr.insert ( 0, ((HttpRequest) message) .getRequestLine().getMethod() );
		}
		String extension = is_only_content ?
			suggestNameExtension ( message ) : "txt";
		if ( extension != null ) extension = '.' + extension;
		String name = name_bldr.toString();
		// The extension is added only if the name doesn't already end with it. A response
		// "page.html" with text/html stays "page.html"; without the CONTENT filter it becomes
		// "page.html.txt".
		if (( extension != null ) && ( !name.endsWith ( extension )))
		{
			name_bldr.append ( extension );
			name = name_bldr.toString();
		}			
		return name;
	}
			
	private static void removeTrailingSlashes ( final StringBuilder name_bldr )
	{
		// Removes only trailing slashes: "a/b//" becomes "a/b", and "///" becomes empty.
		int idx = name_bldr.length();
		while ( idx > 0 )
		{
			--idx;
			if ( name_bldr.charAt ( idx ) != '/' ) break;
			name_bldr.deleteCharAt ( idx );
		}
	}
}

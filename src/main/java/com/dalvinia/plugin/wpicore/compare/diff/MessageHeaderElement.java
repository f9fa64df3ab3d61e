/*
 * Presents a message's start line and headers as one text element for comparison. Both are
 * captured at construction. getContents streams their raw bytes back to back, unless an
 * expand-cookies action has been attached and is checked; then it builds reformatted text with one
 * cookie per line. Content equality always compares the raw bytes, whatever the cookie toggle
 * says.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.webperfcenter.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.StartLine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.Image;

@SuppressWarnings("deprecation")
public class MessageHeaderElement implements ITypedElement, IStreamContentAccessor, IMessageElement
    {
    public MessageHeaderElement(String name, HttpMessage message)
        {
        _name = name;
        // Only the start line and header set are kept; the message itself is not held.
        _starter = message.getStartLine();
        _headers = message.getHeaders();
        }

    public Image getImage()
        {
        return null;
        }

    @Override
    public String getName()
        {
        return _name;
        }

    @Override
    public String getType()
        {
        return "txt";
        }
    
    public boolean hasEqualContent(IMessageElement other)
        {
        if (!(other instanceof MessageHeaderElement))
            return false;
        
        MessageHeaderElement that = (MessageHeaderElement)other;
        // The start line is compared including its line terminators, so a different line ending
        // counts as a difference.
        if (!ByteArrayUtils.equals(_starter.peekBytes(),0,
            _starter.getLengthWithLineTerminators(),
            that._starter.peekBytes(),0,
            that._starter.getLengthWithLineTerminators()))
            {
            return false;
            }
        
        if (!ByteArrayUtils.equals(_headers.peekBytes(),0,_headers.getLength(),
            that._headers.peekBytes(),0,that._headers.getLength()))
            {
            return false;
            }
        return true;
        }
    
    public void setExpandCookiesAction(IAction action)
        {
        _expandCookies = action;
        }

    @Override
    public InputStream getContents() throws CoreException
        {
        // With no action attached, or with the action unchecked, the raw bytes are streamed.
        if (_expandCookies != null && _expandCookies.isChecked())
            {
            return getFormattedContents();
            }
        // Reads the start line first, then the header block, as one stream.
        return new SequenceInputStream(
            new ByteArrayInputStream(_starter.peekBytes(),0,_starter.getLengthWithLineTerminators()),
            new ByteArrayInputStream(_headers.peekBytes(),0,_headers.getLength()));  
        }

    /**
     * Make a text representation of the headers with each cookie on its own line; this
     * is used when the {@link #_expandCookies} action is checked.
     */
    private InputStream getFormattedContents()
        {
        StringBuilder result = new StringBuilder();
        // Both this conversion and getBytes below use the platform default charset.
        result.append(new String(_starter.peekBytes(),0,_starter.getLengthWithLineTerminators()));
        int numHeaders = _headers.getNumberHeaders();
        for(int i=0;i<numHeaders;i++)
            {
            String name = _headers.getHeaderName(i);
            String value = _headers.getHeaderValue(i);
            // The name is matched case-insensitively, so "Cookie" and "COOKIE" are both expanded.
            if (name.equalsIgnoreCase("cookie"))
                {
                result.append(name).append(":\r\n");
                // Splits on a semicolon plus any following whitespace; for "a=1; b=2" this yields
                // the indented lines "a=1" and "b=2".
                String[] cookies = value.split(";\\s*");
                for(String cookie : cookies)
                    {
                    result.append("    ").append(cookie.trim()).append("\r\n");
                    }
                }
            else
                {
                // Other headers are rebuilt as "name: value", so their spacing can differ from the
                // raw bytes.
                result.append(name).append(": ").append(value).append("\r\n");
                }
            }
        // The block ends with an empty CRLF line.
        result.append("\r\n");
        return new ByteArrayInputStream(result.toString().getBytes());
        }
    
    private final String _name;
    private final StartLine _starter;
    private final HeaderSet _headers;
    private IAction _expandCookies;
    }

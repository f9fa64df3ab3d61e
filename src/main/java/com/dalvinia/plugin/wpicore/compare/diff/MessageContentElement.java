/*
 * Wraps a whole message body as one compare element. The storage base class's content filter
 * supplies the body bytes, and its suggested file extension becomes the compare type. Content
 * equality is a byte comparison of the full bodies, with a missing body treated as empty.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.webperfcenter.util.ByteArrayUtils;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;
import com.dalvinia.util.ByteArrayBuffer;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.swt.graphics.Image;

/**
 * This class is a wrapper around the content of an HTTP message that can be
 * used as an input for a compare.
 */
@Deprecated
public class MessageContentElement extends HttpMessageStorage implements 
    IEncodedStreamContentAccessor, ITypedElement, IMessageElement
    {
    public MessageContentElement(HttpUrl url, BaseMessage message)
        {
        super(url,HttpMessageFilters.CONTENT,message);
        String type = suggestNameExtension(message);
        // When no extension can be suggested, the fixed type "???" is used instead of null.
        if (type == null)
            type = "???";
        _type = type;
        }
    public String getType()
        {
        return _type;
        }

    public Image getImage()
        {
        return null;
        }
    
    private ByteArrayBuffer getContentAsBuffer()
        {
        ByteArrayBuffer buffer = getFullContent();
        // A null body becomes an empty buffer, so two missing or empty bodies compare equal.
        if (buffer == null)
            buffer = new ByteArrayBuffer(ByteArrayUtils.EMPTY_DATA);
        return buffer;
        }
    public boolean hasEqualContent(IMessageElement other)
        {
        // Subclasses such as FieldMapElement also pass this check and are compared on their full
        // content.
        if (!(other instanceof MessageContentElement))
            return false;
        return this.getContentAsBuffer().equals(
            ((MessageContentElement)other).getContentAsBuffer());
        }
    private final String _type;
    }

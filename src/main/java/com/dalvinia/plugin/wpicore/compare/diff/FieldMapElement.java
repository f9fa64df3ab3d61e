/*
 * Splits a message body, through a BodyFieldMap, into one child node per parsed field so the
 * structure viewer can match and diff fields individually. The outer element inherits
 * whole-message content and charset from MessageContentElement. Each inner FieldElement reads its
 * own slice of that same message by offset and length. The shared TransactionCompareInput supplies
 * the show-with-encoding toggle and the shared document adapter.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.webperfcenter.util.ByteArrayUtils;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.URLDecoder;
import com.dalvinia.blockdata.ByteArrayBufferBlock;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.parsing.ContentDecoder;
import com.dalvinia.net.http.parsing.Field;
import com.dalvinia.net.http.parsing.FileUploadField;
import com.dalvinia.net.http.parsing.FormField;
import com.dalvinia.net.http.parsing.PartField;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ISharedDocumentAdapter;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * A compare element that breaks messages into reasonable components for manual comparison.
 * 
 * @deprecated
 * @see FieldFacadeElement
 */
@Deprecated
public class FieldMapElement extends MessageContentElement implements IStructureComparator
    {
    public FieldMapElement(HttpUrl url, BaseMessage message, BodyFieldMap map, TransactionCompareInput input)
        {
        super(url,message);
        // Both map and input are required; a null fails at construction instead of later, when
        // children are built.
        if (map == null) throw new NullPointerException("map");
        _map = map;
        if (input == null) throw new NullPointerException("input");
        _input = input;
        }
    
    /**
     * Synchronized so that concurrent first calls build the list only once; one child is made per
     * index from 0 to the field count minus one, then cached.
     */
    public synchronized List<FieldElement> getFieldElementList()
        {
        if (_children == null)
            {
            int size = _map.getNumberFields();
            _children = new ArrayList<FieldElement>(size);
            for(int i=0;i<size;i++)
                {
                _children.add(new FieldElement(i));
                }
            }
        
        return _children;
        }
    
    public Object[] getChildren()
        {
        return getFieldElementList().toArray();
        }

    public boolean equals(Object obj)
        {
        if (!(obj instanceof FieldMapElement))
            return false;
        
        // Equal when the child lists match position by position on index and name; message bytes
        // play no part.
        return getFieldElementList().equals(((FieldMapElement)obj).getFieldElementList());
        }
    
    public int hashCode()
        {
        return getFieldElementList().hashCode() ^ FieldMapElement.class.hashCode();
        }
    
    /**
     * A field within a field map/ parsed message.
     */
    public class FieldElement implements ITypedElement, IEncodedStreamContentAccessor,
        IStructureComparator, IAdaptable
        {
        /**
         * The field is fetched once from the enclosing element's map, so the index must lie below
         * that map's field count, as the building loop ensures.
         */
        FieldElement(int index)
            {
            _field_index = index;
            _field = _map.getFieldByIndex(_field_index);
            }
        
        public String getName()
            {
            // Unnamed fields get a localized placeholder built from the one-based position, so
            // index 0 is shown as 1.
            String name = _map.getFieldName(_field_index);
            if (name == null) 
                name = TextFactory.getText("FieldMapElement.anonymous_field_name", 
                    new Object[] {Integer.valueOf(_field_index+1)});
            
            return name;
            }

        public Image getImage()
            {
            String name;
            // Any other field type gets no icon.
            if (_field instanceof FormField)
                name = "formField.png";
            else if (_field instanceof PartField)
                name = "partField.png";
            else if (_field instanceof FileUploadField)
                name = "fileField.png";
            else
                return null;

            return WPImageCache.getInstance().getImage(name);
            }
        
        public String getType()
            {
            return "txt";
            }

        public InputStream getContents() throws CoreException
            {
            // The Point carries offset in x and length in y, not coordinates; the stream covers
            // only that slice of the full message content.
            Point region = getValueRegion();
            return ByteArrayBufferBlock.getInputStream(getFullContent(),region.x,region.y);
            }


        public String getCharset() throws CoreException
            {
            return FieldMapElement.this.getCharset();
            }
        
        private Point getValueRegion()
            {
            int offset,length;
            
            // Name/value pairs expose only their value bytes; other fields expose their whole
            // extent.
            if (_field.isFieldNameValuePair())
                {
                offset = _field.getFieldValueStart();
                length = _field.getFieldValueLength();
                }
            else
                {
                offset = _field.getFieldStart();
                length = _field.getFieldLength();
                }
            
            return new Point(offset,length);
            }
        
        /**
         * Get the string of the decoded field value.
         */
        public String getDocumentContent()
            {
            Point region = getValueRegion();
            // The region's text is decoded from the message, with Integer.MAX_VALUE as the length
            // limit.
            String content = ContentDecoder.decodeTextContent(
                    getMessage(),
                    region.x,region.y,Integer.MAX_VALUE);
            // URL-decoding applies only to fields that need URL encoding, and only while the user
            // has not asked to see the encoded form.
            if (requiresURLEncoding() && !_input._show_with_encoding.isChecked())
                {
                try 
                    { 
                    content = URLDecoder.decodeSequence(content).toString();
                    }
                catch (IllegalArgumentException iae)
                    {
                    // When the text cannot be URL-decoded, the toggle is switched on so later
                    // views show the encoded form, and this call returns the undecoded text.
                    _input._show_with_encoding.setChecked(true);
                    }
                }
            return content;
            }
        public boolean requiresURLEncoding()
            {
            return _field.requiresUrlEncoding();
            }
        private HttpMessage getMessage()
            {
            return FieldMapElement.this.getMessage();
            }

        public boolean equals(Object obj)
            {
            if (!(obj instanceof FieldElement))
                return false;
            
            FieldElement that = (FieldElement)obj;
            
            if (this._field_index != that._field_index)
                return false;
            if (!Utils.equal(this.getName(),that.getName()))
                return false;
            
            return true;
            }
        
        public int hashCode()
            {
            // Built from index and name, the same inputs equals uses.
            return _field_index ^ getName().hashCode() ^ FieldElement.class.hashCode();
            }
        public boolean hasEqualContent(FieldElement that)
            {
            // Compares each field's whole extent, name included for pairs, byte for byte within
            // its own message body, not just the value region that is displayed.
            return ByteArrayUtils.equals(getMessage().getBody().peekBytes(),
                    _field.getFieldStart(),_field.getFieldLength(),
                    that.getMessage().getBody().peekBytes(),
                    that._field.getFieldStart(),that._field.getFieldLength());
            }
        
        public Object getAdapter(Class adapter)
            {
            // The shared document adapter comes from the compare input; any other requested type
            // is satisfied only when this element is itself an instance of it.
            if (adapter == ISharedDocumentAdapter.class)
                {
                return _input.getSharedDocumentAdapter();
                }
            if (adapter.isInstance(this))
                return this;
            
            return null;
            }
        public Object[] getChildren()
            {
            // Fields are leaves; returning null ends the structure at this level.
            return null;
            }
        private final int _field_index;
        private final Field _field;
        }
    /**
     * Package-private so the inner FieldElement can read the map and input directly.
     */
    final BodyFieldMap _map;
    private List<FieldElement> _children = null;
    final TransactionCompareInput _input;
    }

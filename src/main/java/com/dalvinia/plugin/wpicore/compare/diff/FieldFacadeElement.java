/*
 * Adapts one body field facade into a compare-framework node. It supplies the field's bytes as a
 * stream, its charset, a display name and a lazily built tree of child nodes wrapping the
 * sub-fields. Every child shares the same TransactionCompareInput, whose show-with-encoding toggle
 * decides whether contents are the encoded bytes or the decoded value. Identity for equals and
 * hashCode comes from the field's local identity, so nodes are matched by identity rather than
 * content.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.webperfcenter.io.ByteBufferInputStream;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BaseFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.EncodedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

public class FieldFacadeElement implements ITypedElement, IEncodedStreamContentAccessor,
    IStructureComparator, IMessageElement
    {
    public FieldFacadeElement(FieldFacade field, TransactionCompareInput tc_input)
        {
        // The facade is always viewed in its binary form; any FieldFacade that is not a
        // BaseFieldFacade fails here with ClassCastException.
        _field = ((BaseFieldFacade)field).asBinaryField();
        _tc_input = tc_input;
        }
    
    @Override
    public InputStream getContents() throws CoreException
        {
        // The toggle is read on every call, so flipping it changes what the next read returns
        // without rebuilding nodes.
        return new ByteBufferInputStream(getContentBuffer(_tc_input._show_with_encoding.isChecked()));
        }

    @Override
    public String getCharset() throws CoreException
        {
        return _field.getTextCharsetName();
        }
        
    private ByteBuffer getContentBuffer(boolean encoded)
        {
        BinaryValueFieldData data = _field.getField();
        
        // Data without an encoded form returns its plain value even when the encoded form is
        // requested.
        if (encoded && (data instanceof EncodedBinaryFieldData))
            return ((EncodedBinaryFieldData)data).getEncodedValue();
        
        return data.getValue();
        }

    @Override
    public Object[] getChildren()
        {
        // Children are built once and cached, so later calls return the same array even if the
        // field's sub-fields change.
        if (_children == null)
            {
            Collection<? extends FieldFacade> subfields;
            // Name/value fields contribute their natural children instead of the generic child
            // collection.
            if (_field instanceof NameValueFieldFacade)
                subfields = ((NameValueFieldFacade)_field).getNaturalChildren();
            else
                subfields = _field.getChildren();
            
            // A null collection becomes an empty array, so callers never receive null children.
            if (subfields == null)
                subfields = Collections.emptySet();
            
            _children = new FieldFacadeElement[subfields.size()];
            int i=0;
            for(FieldFacade child : subfields)
                {
                _children[i++] = new FieldFacadeElement(child,_tc_input);
                }
            }
        return _children;
        }
    
    public List<FieldFacadeElement> getChildList()
        {
        // The cast holds because getChildren only ever stores a FieldFacadeElement array.
        return Arrays.asList((FieldFacadeElement[])getChildren());
        }
    @Override
    public String getName()
        {
        // For name/value fields, the name sub-field's display value is preferred; a missing name
        // falls back to the field's display name.
        if (_field instanceof NameValueFieldFacade)
            {
            FieldFacade name = ((NameValueFieldFacade)_field).getName();
            if (name != null) 
                return name.getDisplayValue();
            }
        return _field.getDisplayName();
        }

    public Image getImage()
        {
        return WPImageCache.getInstance().getImage("formField.png");
        }
    
    public String getType()
        {
        return "txt";
        }
    
    public boolean hasEqualContent(IMessageElement other)
        {
        if (!(other instanceof FieldFacadeElement))
            return false;
        
        FieldFacadeElement that = (FieldFacadeElement)other;

        // Always compares the encoded bytes where they exist, regardless of the toggle, so values
        // that differ only in encoding count as different.
        return this.getContentBuffer(true).equals(that.getContentBuffer(true));
        }
    
    public boolean hasEncoding()
        {
        BinaryValueFieldData data = _field.getField();
        if (!(data instanceof EncodedBinaryFieldData))
            return false;
        
        EncodedBinaryFieldData encoded = (EncodedBinaryFieldData)data;
        
        // A field counts as encoded only when its data has the encoded form and that form names an
        // encoding.
        if (encoded.getEncoding() != null)
            return true;
        
        return false;
        }
    
    public boolean equals(Object obj)
        {
        if (!(obj instanceof FieldFacadeElement))
            return false;
        
        FieldFacadeElement that = (FieldFacadeElement)obj;
        return getId().equals(that.getId());
        }

    public int hashCode()
        {
        // Derived from the same identity as equals, so equal elements hash alike.
        return getId().hashCode() ^ getClass().hashCode();
        }
    
    private String getId()
        {
        return _field.getLocalIdentity();
        }
    private final BaseBinaryFieldFacade _field;
    private final TransactionCompareInput _tc_input;
    private FieldFacadeElement[] _children;
    }

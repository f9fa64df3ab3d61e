/*
 * Editor input that wraps one map field element as the key for a shared compare document. It
 * reports that it does not exist and is not persistable, and it takes its name and tooltip from
 * the field. equals and hashCode use the wrapped element's identity, so separately created inputs
 * for the same field object are the same key.
 */
package com.dalvinia.plugin.wpicore.compare.document;

import com.dalvinia.plugin.wpicore.compare.diff.FieldMapElement;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class FieldElementInput
implements IEditorInput
{
    public FieldElementInput(FieldMapElement.FieldElement element)
    {
        super();
        // Null is rejected up front because equals, hashCode and every getter depend on the
        // element.
        if(element == null){
            throw new NullPointerException("element");
        }
        _element = element;
    }

    public boolean exists()
    {
        return false;
    }

    public ImageDescriptor getImageDescriptor()
    {
        return ImageDescriptor.getMissingImageDescriptor();
    }

    public String getName()
    {
        return _element.getName();
    }

    public IPersistableElement getPersistable()
    {
        return null;
    }

    public String getToolTipText()
    {
        return getName();
    }

    @SuppressWarnings("unchecked")
    public Object getAdapter(Class adaptor)
    {
        // Adapts only to types this object already is, such as IEditorInput or Object. Any other
        // class gives null.
        if(adaptor.isInstance(this)){
            return this;
        }
        return null;
    }

    public String getDocumentContent()
    {
        return _element.getDocumentContent();
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof FieldElementInput)){
            return false;
        }
        if(_element == ((FieldElementInput)obj)._element){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Mixes the class hash with the element's identity hash, which matches equals using ==.
        // Two distinct elements with equal content are therefore different keys.
        return FieldElementInput.class.hashCode() ^ System.identityHashCode(_element);
    }

    private final FieldMapElement.FieldElement _element;
}

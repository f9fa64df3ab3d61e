/*
 * Base editor input that serves as its own persistable element, with equality and hashing based on
 * the exact class and the public id field. Subclasses supply the name, existence, tool tip,
 * factory id and saved state.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.util.Utils;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public abstract class WPInput implements IEditorInput, IPersistableElement
{
    public WPInput(IMemento memento) {
        _memento = memento;
    }
    
    /**
     * This and the one-argument constructor ignore their arguments, leaving id and _memento null.
     */
    public WPInput(Object first, Object second) {
    }
    
    public WPInput(Object element) {
    }
    
    
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    
    public IPersistableElement getPersistable() {
        return this;
    }

    
    public Object getAdapter(Class adapter) {
        return null;
    }
    
    
    /**
     * Combines id, or 0 when it is null, with the class hash, so equal ids in different subclasses
     * usually hash apart, matching equals.
     */
    public int hashCode() {
        return (id == null ? 0 : id.hashCode()) ^ getClass().hashCode();
    }
    
    public boolean equals(Object obj) {
        // Requires the exact same class, not a subclass.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        
        return Utils.equal(id, ((WPInput)obj).id);
    }
    
    public abstract String getName();
    public abstract boolean exists(); 
    public abstract String getToolTipText();
    public abstract String getFactoryId();
    public abstract void saveState(IMemento memento);
    
    public String id;
    public IMemento _memento;
}

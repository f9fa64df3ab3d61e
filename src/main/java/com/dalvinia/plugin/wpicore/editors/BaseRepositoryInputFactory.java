package com.dalvinia.plugin.wpicore.editors;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

/**
* Base class for creations of repository element editor inputs
* 
*/
public class BaseRepositoryInputFactory
    extends BaseEditorInputFactory
{
    /**
     * ID of this class for plugin extension purposes
     */
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseRepositoryInputFactory";

    /**
     * Restores inputs whose getFactoryId returned this factory's ID when they were saved to a
     * memento.
     */
    @Override
    public IAdaptable createElement(IMemento memento)
    {
        return new BaseRepositoryInput(memento);
    }
}

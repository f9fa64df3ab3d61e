package com.dalvinia.plugin.wpicore.editors;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IMemento;

public class BaseTestResultInputFactory
    extends BaseRepositoryInputFactory
{
    /**
     * ID of this class for plugin extension purposes
     */
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.BaseTestResultInputFactory";

    /**
     * Creates a new input using the given repository name and test result name
     * 
     * @param repository_name
     * @return new input
     */
    public BaseTestResultInput createInput(String repository_name, String testresult_name)
    {
        // With no metadata there is no timestamp, so getName returns the raw test result name.
        return new BaseTestResultInput(repository_name, testresult_name, null);
    }

    /**
     * Creates a new input from a restored memento
     */
    @Override
    public IAdaptable createElement(IMemento memento)
    {
        // Restores a test result input from a memento saved under this factory's ID.
        return new BaseTestResultInput(memento);
    }
}

/*
 * Adds a test result name and an optional creation timestamp to the repository input, both kept in
 * the same property map. getName builds the label from these two values. equals and hashCode use
 * the class, test result name and repository name, so two inputs for the same result in the same
 * repository compare equal.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.peltanor.plugin.wpicore.navigator2.NavigatorLabelProvider;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.ResourceMetadata;

import java.util.Date;

import org.eclipse.ui.IMemento;

/**
* Test result editor input class
* 
*/

public class BaseTestResultInput
    extends BaseRepositoryInput
{
    public static final String TESTRESULT_NAME_PROP = "testresult_name";
    public static final String TESTRESULT_TIMESTAMP_PROP = "testresult_timestamp";

    public BaseTestResultInput(String repository_name, String testresult_name, ResourceMetadata metadata)
    {
        // The test result name becomes the instance id, so the superclass identity reads
        // "repository:testresult".
        super(repository_name, testresult_name);
        _properties.setString(TESTRESULT_NAME_PROP, testresult_name);
        // Without metadata no timestamp is stored, as in the factory's createInput, which passes
        // null; getCreationTimestamp then returns -1.
        if(metadata != null) _properties.setLong(TESTRESULT_TIMESTAMP_PROP, metadata.getCreationTimestamp());
    }

    public BaseTestResultInput(IMemento memento)
    {
        super(memento);
    }

    public BaseTestResultInput(PropertyMap props)
    {
        super(props);
    }

    @Override
    public String getName()
    {
        String name = getTestResultName();
        // Only a positive timestamp changes the label: the NameManager base name is kept and the
        // creation date, formatted with the navigator's date format, is appended after a space.
        // Otherwise the stored name is shown unchanged.
        if(getCreationTimestamp() > 0) {
            name = NameManager.parseName(name).getBaseName();
            name += " " + NavigatorLabelProvider.getNavigatorDateFormat().format(new Date(getCreationTimestamp()));
        }
        return name;
    }

    protected long getCreationTimestamp()
    {
        // -1 marks a missing timestamp and fails the positive check in getName.
        return _properties.getLong(TESTRESULT_TIMESTAMP_PROP, -1l);
    }

    public String getTestResultName()
    {
        return _properties.getString(TESTRESULT_NAME_PROP);
    }

    public void setTestResultName(String testresult_name)
    {
        _properties.setString(TESTRESULT_NAME_PROP, testresult_name);
    }

    @Override
    public String getFactoryId()
    {
        return BaseTestResultInputFactory.ID;
    }

    public static boolean rememberSettings()
    {
        return true;
    }

    public String getSettingsGeneralKey()
    {
        // Every input of this class returns the same key.
        return "BaseTestResultEditor";
    }

    /**
     * Determines equality based on class, repository name, and test result name
     */
    public boolean equals(Object other)
    {
        if(other == null) return false;
        if(other.getClass() != getClass()) return false;
        // The test result names are compared first, then the repository names; both must match.
        if(!((BaseTestResultInput) other).getTestResultName().equals(getTestResultName())) return false;
        if(!((BaseTestResultInput) other).getRepositoryName().equals(getRepositoryName())) return false;
        return true;
    }

    /**
     * Returns hashcode based on class, repository name, and test result name
     */
    @Override
    public int hashCode()
    {
        // The hash XORs the same three values that equals compares, so equal inputs get equal
        // hashes.
        return getClass().hashCode() ^ getTestResultName().hashCode() ^ getRepositoryName().hashCode();
    }
}

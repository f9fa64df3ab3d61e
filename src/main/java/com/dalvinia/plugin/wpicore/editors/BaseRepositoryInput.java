/*
 * Keeps the repository path in the inherited property map under REPO_NAME_PROP and derives the
 * editor's display name from it. The identity string handed to the superclass joins the repository
 * name and instance id with a colon, or is the repository name alone when the id is null. The
 * memento and property-map constructors set nothing themselves.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.util.PropertyMap;

import java.io.File;

import org.eclipse.ui.IMemento;

/**
* Base class for all repository edit inputs
* 
*/
public class BaseRepositoryInput
    extends BaseEditorInput
    implements IRepositoryElementEditorInput
{
    public static final String REPO_NAME_PROP = "repository_name";

    public BaseRepositoryInput(String repository_name, String inst_id)
    {
        // For example, "tests.wpt" with id "r1" gives "tests.wpt:r1", while a null id gives
        // "tests.wpt".
        super(inst_id == null ? repository_name : (repository_name + ':' + inst_id));
        _properties.setString(REPO_NAME_PROP, repository_name);
    }

    public BaseRepositoryInput(IMemento memento)
    {
        super(memento);
    }

    public BaseRepositoryInput(PropertyMap props)
    {
        super(props);
    }

    public String getName()
    {
        String repo_name = _properties.getString(REPO_NAME_PROP);
        // The property is null whenever it was never stored.
        if(repo_name == null) {
            return "unknown";
        }
        else {
            // File.getName keeps only the last path segment, so "/data/tests.wpt" is shown as
            // "tests.wpt".
            return new File(repo_name).getName();
        }
    }

    public String getRepositoryName()
    {
        return _properties.getString(REPO_NAME_PROP);
    }

    public void setRepositoryName(String repo_name)
    {
        _properties.setString(REPO_NAME_PROP, repo_name);
    }

    public String getFactoryId()
    {
        return BaseRepositoryInputFactory.ID;
    }
}

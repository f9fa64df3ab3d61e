/*
 * Editor input that identifies a dataset by repository name and dataset name, and persists itself
 * to an IMemento under two keys. Two inputs are equal when both names match, and the hash combines
 * both names so equal inputs hash alike. Both names can be changed after creation through the
 * setters.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.dalvinia.plugin.wpicore.editors.INamedRepositoryElementEditorInput;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Utils;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public class DatasetEditorInput implements IEditorInput, IPersistableElement, INamedRepositoryElementEditorInput
{
    public DatasetEditorInput(String repo_name, String dataset_name)
    {
	_repository_name = repo_name;
	_dataset_name = dataset_name;
    }
    /**
     * Id of the factory that rebuilds this input from the state written by saveState.
     */
    public String getFactoryId()
    {
	return "com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditorInputFactory";
    }
    @Override public boolean equals(Object obj)
    {
	if (!(obj instanceof DatasetEditorInput))
	    return false;
	DatasetEditorInput that = (DatasetEditorInput)obj;
	// Equality follows the current names, which setName and setRepositoryName can change.
	if (Utils.equal(this.getRepositoryName(), that.getRepositoryName()) && Utils.equal(this.getDatasetName(), that.getDatasetName()))
	    return true;
	return false;
    }
    @Override public int hashCode()
    {
	// XOR of the class hash and both name hashes; inputs with equal names give the same result.
	return this.getClass().hashCode() ^ Utils.lookupHash(getRepositoryName()) ^ Utils.lookupHash(getDatasetName());
    }
    @Override public String getRepositoryName()
    {
	return _repository_name;
    }
    public String getDatasetName()
    {
	return _dataset_name;
    }
    @Override public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter)
    {
	// Returns itself for any adapter type it is an instance of, such as IEditorInput; otherwise
	// null.
	if (adapter.isInstance(this))
	    return this;
	return null;
    }
    public void saveState(IMemento memento)
    {
	memento.putString(REPOSITORY_NAME, _repository_name);
	memento.putString(DATASET_NAME, _dataset_name);
    }
    /**
     * Always reported as existing.
     */
    public boolean exists() { return true; }
    public ImageDescriptor getImageDescriptor()
    {
	return WPImageCache.getInstance().getImageDescriptor("16x16/dataset.png");
    }
    @Override public String getName()
    {
	return _dataset_name;
    }
    @Override public void setName(String name) { _dataset_name = name; }
    @Override public void setRepositoryName(String name) { _repository_name = name; }
    public IPersistableElement getPersistable()
    {
	return this;
    }
    @Override public String getToolTipText()
    {
	return getName();
    }
    private String _repository_name, _dataset_name;
    /**
     * The restoring constructor reads the same two keys that saveState writes.
     */
    public DatasetEditorInput(IMemento memento)
    {
	_repository_name = memento.getString(REPOSITORY_NAME);
	_dataset_name = memento.getString(DATASET_NAME);
    }
    private static String REPOSITORY_NAME = "repository-name";
    private static String DATASET_NAME = "dataset-name";
}

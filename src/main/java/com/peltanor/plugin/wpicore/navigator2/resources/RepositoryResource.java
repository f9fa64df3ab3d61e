/*
 * Wraps a Repository as a node in the navigator tree that can't be opened, copied, renamed or
 * deleted. Most accessors return null, false or a fixed value. The label comes from the
 * repository's short name and the tooltip from its file path. Two nodes are equal only when they
 * wrap the same Repository object.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

public class RepositoryResource extends NavigatorResource<Void> {

    private Repository _repository;

    public RepositoryResource(Repository repository) {
        _repository = repository;

        // Rejecting null here lets getName, getRelatedNames and getToolTipText dereference the
        // repository without checks.
        if (_repository == null) {
            throw new NullPointerException("repository");
        }
    }

    /**
     * The classes must match exactly, so an instance of a subclass never equals an instance of
     * this class; after that, only reference identity of the wrapped repository counts, not its
     * contents.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!o.getClass().equals(getClass())) {
            return false;
        }

        RepositoryResource other = (RepositoryResource) o;

        if (_repository == other._repository) {
            return true;
        }

        return false;
    }

    public int hashCode() {
        // Uses the identity hash so it agrees with the reference comparison in equals; XOR with
        // the class hash separates this node from other node types wrapping the same object.
        return getClass().hashCode() ^ System.identityHashCode(_repository);
    }

    /**
     * No editor is associated with a repository node, so open and canOpen report false for every
     * option.
     */
    public OpenWith defaultEditor() {
        return null;
    }

    public boolean open(OpenWith open_with) {
        return false;
    }

    public IEditorPart findEditor(IWorkbenchPage page) {
        return null;
    }

    public boolean canOpen(OpenWith open_with) {
        return false;
    }

    public NavigatorTreeElementType getType() {
        return NavigatorTreeElementType.REPOSITORY;
    }

    public Object getObject() {
        return _repository;
    }

    public Serializable getCopy() {
        // Fails loudly instead of returning null, so a copy request on a repository can't silently
        // produce nothing.
        throw new UnsupportedOperationException("Can't copy repositories.");
    }

    /**
     * With the Void state type, delete hands back null and restore receives that same null, so the
     * pair has no effect.
     */
    public Void delete() {
        return null;
    }

    public void restore(Void the_null) {
        // Do nothing.  Deleting/restoring repositories isn't supported
        // via this code path.
    }

    public String getName() {
        return _repository.getShortName();
    }

    public ResourceMetadata getMetadata() {
        return null;
    }

    public SortOrder getSortOrder() {
        return SortOrder.WITHOUT_TIMESTAMP;
    }

    public NavigatorSelection beneficiaries() {
        // Nothing else in the tree is affected by this node, hence an empty selection.
        return new NavigatorSelection(Collections.EMPTY_SET);
    }

    public void setName(String new_name, boolean rename_references) {
        throw new UnsupportedOperationException("Can't rename repositories.");
    }

    public List<String> getRelatedNames() {
        // Holds only this repository's short name; the list can't be modified.
        return Collections.singletonList(_repository.getShortName());
    }

    public ISelection getSelection() {
        return null;
    }

    public HTTPTestCase getTestcase() {
        return null;
    }

    public SteppedTestcase getBrowserTestcase() {
        return null;
    }

    public DataSet getDataset() {
        return null;
    }

    public LoadProfile getLoadProfile() {
        return null;
    }

    public LoadtestResult getLoadtestResult() {
        return null;
    }

    public Repository getRepository() {
        return _repository;
    }

    public boolean offerEditOptions() {
        return false;
    }

    public String getToolTipText() {
        // The tooltip shows the full file path, while the label shows only the short name.
        return _repository.getFilePath();
    }

}

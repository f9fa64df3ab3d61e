/*
 * Models a grouping node of the navigator tree that stands for a category, such as testcases,
 * datasets or the trash, rather than for a model element. An instance is defined only by its
 * repository and its tree element type, and these two fields drive equality, the displayed name
 * and the tooltip. Every operation that would act on a real resource does nothing here: the node
 * cannot be opened, copied, renamed or deleted, and all model getters return null.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;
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

/**
 * <p>
 * These resources are "pseudo resources" which exist in the Navigator View to provide spatial
 * orientation to the user. For example, the DudResource "Testcases" exists in order to keep
 * the testcases close together on the screen.
 * </p>
 */
public class DudResource extends NavigatorResource<Void> {

    /**
     * Selects the category; getType, getObject, getName and getToolTipText all derive from it.
     */
    private final NavigatorTreeElementType _type;
    /**
     * Compared by reference in equals, so nodes built from two distinct repository objects never
     * match.
     */
    private final Repository _repository;

    public DudResource(Repository repository, NavigatorTreeElementType type)
    {
        _type = type;
        _repository = repository;
    }

    /**
     * This resource has no persistent notion of identity. Navigating to a different
     * location and back paints a whole new set of these objects. So all objects of
     * the same type that belong to the same repository are equivalent.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == null)
            return false;
        // Requiring the exact same runtime class means an instance of a subclass never equals a
        // DudResource, which keeps equals symmetric.
        if (!o.getClass().equals(getClass()))
            return false;

        DudResource other = (DudResource) o;
        if (_repository != other._repository)
            return false;
        if (_type != other._type)
            return false;

        return true;
    }

    /**
     * See NavigatorResource.equals(). Same hash code instructions as for equals().
     */
    @Override
    public int hashCode()
    {
        // XOR of the class hash with the identity hashes of both fields; because equals compares
        // those fields with ==, equal objects share identity hashes and therefore the same hash
        // code.
        return this.getClass().hashCode() ^
               System.identityHashCode(_repository) ^
               System.identityHashCode(_type);
    }

    @Override
    public OpenWith defaultEditor() {
        return null;
    }

    @Override
    public boolean open(OpenWith open_with) {
        return false;
    }

    @Override
    public boolean canOpen(OpenWith open_with) {
        return false;
    }

    @Override
    public NavigatorTreeElementType getType() {
        return _type;
    }

    @Override
    public Object getObject() {
        // A grouping node has no model element behind it, so the type itself serves as the backing
        // object.
        return _type;
    }

    @Override
    public IEditorPart findEditor(IWorkbenchPage page) {
        return null;
    }

    @Override
    public Serializable getCopy() {
        return null;
    }

    @Override
    public Void delete() {
        // Nothing is removed, so the undo token is null, the only Void value, and restore below
        // has nothing to undo.
        return null;
    }

    @Override
    public void restore(Void undelete_token) {
    }

    @Override
    public String getName() {
        // Each category maps to a text resource key; TRASH is shown under the recovered-resources
        // label, and any other type falls through to the literal "(null)".
        switch (getType()) {
            case TESTCASES:
                return TextFactory.getText("Testcases");
            case DATASETS:
                return TextFactory.getText("Datasets");
            case LOAD_CONFIGURATIONS:
                return TextFactory.getText("Load_Configurations");
            case REPORTS:
                return TextFactory.getText("Reports");
            case BROWSER_TESTCASES:
                return TextFactory.getText("Browser_Testcases");
            case TRASH:
                return TextFactory.getText("Recovered_Resources");
            default:
                return "(null)";
        }
    }

    @Override
    public ResourceMetadata getMetadata() {
        return null;
    }

    @Override
    public SortOrder getSortOrder() {
        // Grouping nodes carry no metadata, so they never sort as newly created.
        return SortOrder.WITHOUT_TIMESTAMP;
    }

    @Override
    public NavigatorSelection beneficiaries()
    {
        return new NavigatorSelection(Collections.EMPTY_SET);
    }

    @Override
    public void setName(String new_name, boolean rename_references) {
    }

    @Override
    public List<String> getRelatedNames() {
        return Collections.emptyList();
    }

    @Override
    public ISelection getSelection() {
        return null;
    }

    @Override
    public HTTPTestCase getTestcase() {
        return null;
    }

    @Override
    public SteppedTestcase getBrowserTestcase() {
        return null;
    }

    @Override
    public DataSet getDataset() {
        return null;
    }

    @Override
    public LoadProfile getLoadProfile() {
        return null;
    }

    @Override
    public LoadtestResult getLoadtestResult() {
        return null;
    }

    @Override
    public Repository getRepository() {
        return _repository;
    }

    @Override
    public boolean offerEditOptions() {
        return false;
    }
    
    @Override
    public String getToolTipText() {
        // Uses the same category switch as getName but with tooltip keys; a type without a case
        // gets null rather than a placeholder string.
        switch (_type) {
            case TESTCASES:
                return TextFactory.getText("DudResource.testcases_tooltip");
            case DATASETS:
                return TextFactory.getText("DudResource.datasets_tooltip");
            case LOAD_CONFIGURATIONS:
                return TextFactory.getText("DudResource.load_configurations_tooltip");
            case REPORTS:
                return TextFactory.getText("DudResource.reports_tooltip");
            case BROWSER_TESTCASES:
                return TextFactory.getText("DudResource.real_browser_testcases_tooltip");
            case TRASH:
                return TextFactory.getText("DudResource.trash_tooltip");
            default:
                return null;
        }
    }
}

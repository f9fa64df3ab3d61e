/*
 * Wraps one load profile of a repository as a navigator tree entry and routes navigator actions to
 * it. Identity rests on the profile object alone. open and findEditor cover the load test
 * configuration editor and the baseline report. delete and restore carry the profile's load test
 * results along through an undo token, while renaming, copying, sorting and tooltips act on the
 * wrapped profile directly.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditorInput;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class LoadProfileResource extends NavigatorResource<List<LoadtestResultResource>> {

    /**
     * Supplies the editor inputs, the profile and result lists, and the selection; equals does not
     * consult it.
     */
    private Repository _repository;
    private LoadProfile _profile;

    public LoadProfileResource(Repository repository, LoadProfile profile)
    {
        _repository = repository;
        _profile = profile;
    }

    /**
     * This resource has no persistent notion of identity. Navigating to a different
     * location and back paints a whole new set of these objects. So all objects
     * which contain the same model element are equivalent, even if they are
     * from different repositories.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == null)
            return false;
        if (!o.getClass().equals(getClass()))
            return false;

        LoadProfileResource other = (LoadProfileResource) o;
        if (_profile != other._profile)
            return false;

        return true;
    }

    /**
     * See NavigatorResource.equals(). Same hash code instructions as for equals().
     */
    @Override
    public int hashCode()
    {
        // Uses only the class and the profile's identity hash, matching the single reference check
        // in equals.
        return this.getClass().hashCode() ^
               System.identityHashCode(_profile);
    }

    @Override
    public OpenWith defaultEditor() {
        return OpenWith.LOAD_PROFILE_EDITOR;
    }
    
    @Override
    public boolean open(OpenWith open_with) {
        // Each supported choice opens its editor and reports true; any other choice returns false
        // without opening anything, and an editor that fails to start is logged and also reports
        // false.
        try {
            switch (open_with) {
            case LOAD_PROFILE_EDITOR:
                EditorManager.getInstance().openLoadtestConfigEditor(_repository, _profile, false);
                return true;
            case BASELINE_REPORT:
                EditorManager.getInstance().openBaselineReportEditor(_repository, _profile);
                return true;
            default:
                return false;
            }
        }
        catch (PartInitException e) {
            Debug.log.out("Couldn't open editor - ", e);
            return false;
        }
    }
    
    @Override
    public IEditorPart findEditor(IWorkbenchPage page) {
        // Looks for an open configuration editor first and falls back to a baseline report editor;
        // both inputs are keyed by repository file path and profile name, and null means neither
        // is open.
        IEditorPart result = page.findEditor(new LoadtestConfigEditorInput(_repository.getFilePath(), _profile.getName()));
        if (result == null)
            result = page.findEditor(new BaselineReportEditorInput(_repository.getFilePath(), _profile.getName()));
            
        return result;
    }

    @Override
    public boolean canOpen(OpenWith open_with) {
        // Accepts exactly the two choices that open handles.
        switch (open_with) {
        case LOAD_PROFILE_EDITOR:
        case BASELINE_REPORT:
            return true;
        default:
            return false;
        }
    }

    @Override
    public NavigatorTreeElementType getType() {
        return NavigatorTreeElementType.LOAD_PROFILE;
    }

    @Override
    public Object getObject() {
        return _profile;
    }

    @Override
    public Serializable getCopy()
    {
        try {
            // Copies through the profile's deepClone; if cloning is refused, the failure is logged
            // and null is returned.
            return (LoadProfile) _profile.deepClone();
        }
        catch (CloneNotSupportedException e) {
            Debug.log.out(" - " , e);
            return null;
        }
    }

    @Override
    public List<LoadtestResultResource> delete() {
        // The results are gathered before the profile is removed and before any result is deleted,
        // so the returned list records which results belonged to this profile and serves as the
        // token that restore replays.
        List<LoadtestResultResource> undelete_token = getAssociatedLoadtestResults();
        _repository.removeProfile(_profile);
        for (LoadtestResultResource result : undelete_token)
            result.delete();
        
        return undelete_token;
    }

    public List<LoadtestResultResource> getAssociatedLoadtestResults() {
        List<LoadtestResultResource> associates = new ArrayList<LoadtestResultResource>();
        
        // Matches by reference to the parent profile, so a result tied to an equal but distinct
        // profile object is left out; when nothing matches, the list is empty.
        for (LoadtestResult result : _repository.getTestResultList())
            if (result.getParentProfile() == _profile)
                associates.add(new LoadtestResultResource(_repository, result));

        return associates;
    }

    @Override
    public void restore(List<LoadtestResultResource> undelete_token) {
        // Reverses delete: the profile goes back first, then each result saved in the token is
        // restored with a null token of its own.
        _repository.addProfile(_profile);
        for (LoadtestResultResource result : undelete_token)
            result.restore(null);
    }

    @Override
    public String getName() {
        return _profile.getName();
    }

    @Override
    public SortOrder getSortOrder() {
        // Profiles flagged as new in their metadata sort as newly created; all others sort without
        // a timestamp.
        return getMetadata().isNew() ? SortOrder.NEWLY_CREATED : SortOrder.WITHOUT_TIMESTAMP;
    }

    @Override
    public ResourceMetadata getMetadata() {
        return _profile.getMetadata();
    }

    @Override
    public boolean offerEditOptions() {
        return true;
    }

    @Override
    public NavigatorSelection beneficiaries()
    {
        return new NavigatorSelection(Collections.EMPTY_SET);
    }

    @Override
    public void setName(String new_name, boolean rename_references) {
        // Only the profile's own name changes; the rename_references flag is not consulted here.
        _profile.setName(new_name);
    }

    @Override
    public List<String> getRelatedNames() {
        // Collects the names of every profile in the repository, this profile's own name included.
        ArrayList<String> result = new ArrayList<String>();
        for (LoadProfile lp : _repository.getProfileList())
            result.add(lp.getName());

        return result;
    }

    @Override
    public ISelection getSelection() {
        return new LoadProfileSelection(_profile, _repository, "NavigatorView2");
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
        return _profile;
    }

    @Override
    public LoadtestResult getLoadtestResult() {
        return null;
    }

    @Override
    public Repository getRepository() {
        return _repository;
    }

    /**
     * Builds one wrapper per profile, in the order the repository lists them; an empty profile
     * list gives an empty result.
     */
    public static List<LoadProfileResource> getAllLoadProfiles(Repository repository) {
        List<LoadProfileResource> results = new ArrayList<LoadProfileResource>();
        for (LoadProfile profile : repository.getProfileList())
            results.add(new LoadProfileResource(repository, profile));
        
        return results;
    }

    @Override
    public String getToolTipText() {
        // Builds the name, a blank line, a localized duration line from the profile's estimated
        // total duration, and then the test plan's text; for example, a profile named Checkout
        // yields "Checkout", an empty line, "Duration: ..." and then the plan.
        StringBuilder result = new StringBuilder();
        result.append(_profile.getName()).append("\n\n");
        result.append(TextFactory.getText("Duration:")).append(" ").append(DateUtil.toDurationString(_profile.estimateTotalDuration(), 1)).append("\n");
        result.append(_profile.getTestPlan().toString());
        return result.toString();
    }
}

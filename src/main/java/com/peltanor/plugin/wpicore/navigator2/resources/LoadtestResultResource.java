/*
 * Wraps one LoadtestResult from a Repository as a navigator entry that the tree can open, find,
 * delete, restore and describe. Identity rests on the wrapped result object alone: equals compares
 * it by reference and hashCode uses its identity hash, so the repository plays no part. Whether
 * the result is complete picks the default editor and decides which open editor findEditor
 * returns. The static helpers build one wrapper per repository result. isOrphaned checks whether
 * the result's parent profile still appears among the repository's load profiles.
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
import com.dalvinia.plugin.wpicore.dashboard.DashboardEditor;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInput;
import com.dalvinia.plugin.wpicore.editors.reports.LoadTestReportEditorInput;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class LoadtestResultResource extends NavigatorResource<Void> {
    private Repository _repository;
    /**
     * Set once in the constructor and never reassigned, so equals and hashCode stay stable for the
     * life of the wrapper.
     */
    private LoadtestResult _loadtest_result;
    
    public LoadtestResultResource(Repository repository, LoadtestResult result) {
        _repository = repository;
        _loadtest_result = result;
    }
    
    /**
     * Replaces the base equals, which also compares type and repository. Here the classes must
     * match exactly and the results must be the same object, so two wrappers of one result are
     * equal even when their repositories differ.
     */
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!o.getClass().equals(getClass())) {
            return false;
        }
        LoadtestResultResource other = (LoadtestResultResource)o;
        if (_loadtest_result == other._loadtest_result) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Matches equals because both rest only on the identity of the wrapped result.
     */
    public int hashCode() {
        return getClass().hashCode() ^ System.identityHashCode(_loadtest_result);
    }

    /**
     * A complete result opens in the metrics dashboard, and an incomplete one opens in the load
     * test editor.
     */
    public OpenWith defaultEditor() {
        if (_loadtest_result.isComplete()) {
            return NavigatorResource.OpenWith.METRICS_DASHBOARD;
        } else {
            return NavigatorResource.OpenWith.LOADTEST_EDITOR;
        }

    }

    public boolean canOpen(OpenWith open_with) {
        switch (open_with) {
            case LOADTEST_EDITOR:
            case LOADTEST_RESULTS:
            case METRICS_DASHBOARD:
                return true;
                
            default:
                return false;
        }
    }

    /**
     * Returns true in every case, including after a PartInitException has been logged and for
     * OpenWith values the switch does not handle, which do nothing.
     */
    public boolean open(OpenWith open_with) {
        try {
            switch (open_with) {
                case LOADTEST_EDITOR:
                    EditorManager.getInstance().openLoadtestResultsEditor(_repository, _loadtest_result);
                    break;
                    
                case LOADTEST_RESULTS:
                    EditorManager.getInstance().openLoadTestReportEditor(_repository, _loadtest_result);
                    break;
                    
                case METRICS_DASHBOARD:
                    DashboardEditor.ensureOpenForResult(_repository, _loadtest_result);
                    break;
            }
        } catch(PartInitException e) {
            Debug.log.out("Couldn't open editor - ", e);
        }
        return true;
    }

    /**
     * Both lookups use the repository file path, the result name and the metadata as keys, and the
     * result editor input also carries the incomplete flag.
     */
    public IEditorPart findEditor(IWorkbenchPage page) {
        IEditorPart report = page.findEditor(new LoadTestReportEditorInput(_repository.getFilePath(), _loadtest_result.getName(), _loadtest_result.getMetadata()));
        IEditorPart result = page.findEditor(new LoadtestResultEditorInput(_repository.getFilePath(), _loadtest_result.getName(), !_loadtest_result.isComplete(), _loadtest_result.getMetadata()));
        
        // Traced by case: complete with a report open gives the report; incomplete with a report
        // open gives the result editor, which can be null; otherwise the result editor if it is
        // open, else the report, which may also be null.
        if (_loadtest_result.isComplete() && report != null) {
            return report;
        } else if (!_loadtest_result.isComplete() && report != null) {
            return result;
        } else if (result != null) {
            return result;
        } else {
            return report;
        }
    }

    public NavigatorTreeElementType getType() {
        return NavigatorTreeElementType.LOAD_TEST_RESULT;
    }

    /**
     * Returns the LoadtestResult.
     */
    public Object getObject() {
        return _loadtest_result;
    }

    public Serializable getCopy() {
        return null;
    }

    /**
     * Removes the result from the repository and hands back a null token; restore ignores the
     * token and adds the same object again.
     */
    public Void delete() {
        _repository.removeLoadtestResult(_loadtest_result);
        return null;
    }

    public void restore(Void v) {
        _repository.addLoadtestResult(_loadtest_result);
    }

    public String getName() {
        return _loadtest_result.getName();
    }

    public SortOrder getSortOrder() {
        return SortOrder.WITH_TIMESTAMP;
    }

    public ResourceMetadata getMetadata() {
        return _loadtest_result.getMetadata();
    }

    public NavigatorSelection beneficiaries() {
        return new NavigatorSelection(Collections.EMPTY_SET);
    }

    /**
     * rename_references is ignored; only the result's own name changes.
     */
    public void setName(String new_name, boolean rename_references) {
        _loadtest_result.setName(new_name);
    }

    /**
     * Collects the names of every result in the repository, this one's own name included, and
     * keeps duplicates.
     */
    public List<String> getRelatedNames() {
        ArrayList<String> result = new ArrayList<String> ();

        for (LoadtestResult ltr : _repository.getTestResultList()) {
            result.add(ltr.getName());
        }
        return result;
    }

    public ISelection getSelection() {
        return new ResultsSelection(_loadtest_result, _repository, "NavigatorView2");
    }

    /**
     * A load test result has no test case, browser test case, dataset or load profile of its own,
     * so these four getters return null.
     */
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
        return _loadtest_result;
    }

    public Repository getRepository() {
        return _repository;
    }

    public boolean offerEditOptions() {
        return true;
    }

    /**
     * Builds two lines: the name, then the localized duration label followed by the duration as
     * formatted by DateUtil.
     */
    public String getToolTipText() {
        StringBuilder result = new StringBuilder();
        result.append(_loadtest_result.getName());
        result.append("\n");
        result.append(TextFactory.getText("Duration:")).append(" ").append(DateUtil.toDurationString(_loadtest_result.getDuration(), 1));
        return result.toString();
    }

    /**
     * Builds a new wrapper on each call, so isOrphaned can only find it in the profile list
     * through that class's equality.
     */
    public LoadProfileResource getAssociatedLoadProfile() {
        return new LoadProfileResource(_repository, _loadtest_result.getParentProfile());
    }

    /**
     * Keeps the repository's list order; an empty result list gives an empty list.
     */
    public static List<LoadtestResultResource> getAllLoadtestResults(Repository repository) {
        List<LoadtestResultResource> results = new ArrayList<LoadtestResultResource> ();
        for (LoadtestResult result : repository.getTestResultList()) {
            results.add(new LoadtestResultResource(repository, result));
        }
        return results;
    }

    /**
     * Each isOrphaned call fetches the full load profile list again.
     */
    public static List<LoadtestResultResource> getOrphanLoadtestResults(Repository repository) {
        List<LoadtestResultResource> results = new ArrayList<LoadtestResultResource> ();
        for (LoadtestResultResource result : getAllLoadtestResults(repository)) {
            if (result.isOrphaned()) {
                results.add(result);
            }
        }
        return results;
    }


    /**
     * Orphaned means the parent profile's wrapper is not among all the repository's load profiles.
     */
    public boolean isOrphaned() {
        Collection all_load_profiles = LoadProfileResource.getAllLoadProfiles(_repository);
        return !all_load_profiles.contains(getAssociatedLoadProfile());
    }

    
}

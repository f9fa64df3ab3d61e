/*
 * Wraps an HTTPTestCase together with the Repository holding it as a navigator tree node. open
 * hands the pair to EditorManager for either the testcase editor or the report editor, and
 * findEditor searches the workbench page for either kind of editor. delete removes the testcase
 * from the repository and restore adds the same object back; the Void state type means nothing
 * else is saved between the two calls. setName changes the testcase and notifies its observers,
 * and the tooltip combines the name, a label text, the size and any replay count.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditorInput;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditor2Input;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.text.NumberFormatter;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class TestcaseResource extends NavigatorResource<Void> {

    private Repository _repository;
    private HTTPTestCase _testcase;

    /**
     * Neither argument is checked for null, yet both are dereferenced later by getName,
     * findEditor, delete and getToolTipText.
     */
    public TestcaseResource(Repository repository, HTTPTestCase testcase) {
        _repository = repository;
        _testcase = testcase;
    }

    /**
     * Only the testcase reference is compared; the repository is ignored, so two nodes wrapping
     * the same testcase object are equal whichever repository they were built with.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!o.getClass().equals(getClass())) {
            return false;
        }

        TestcaseResource other = (TestcaseResource) o;

        if (_testcase == other._testcase) {
            return true;
        }

        return false;
    }

    public int hashCode() {
        // The identity hash of the testcase matches the reference comparison in equals.
        return getClass().hashCode() ^ System.identityHashCode(_testcase);
    }

    public OpenWith defaultEditor() {
        return OpenWith.TESTCASE_EDITOR;
    }

    /**
     * TESTCASE_EDITOR returns true at once, TESTCASE_REPORT falls through the break to the shared
     * return true, and any other option returns false without opening anything. A
     * PartInitException from either open call is logged and turned into false.
     */
    public boolean open(OpenWith open_with) {
        try {
            switch (open_with) {

                case TESTCASE_EDITOR: {
                    EditorManager.getInstance().openTestcaseEditor(_repository, _testcase);
                    return true;
                }
                case TESTCASE_REPORT:
                    EditorManager.getInstance().openTestcaseReportEditor(_repository, _testcase, null);
                    break;

                default:
                    return false;
            }

            return true;
        }
        catch (PartInitException e) {
            Debug.log.out("Couldn't start the editor - ", e);
        }
        return false;
    }

    public IEditorPart findEditor(IWorkbenchPage page) {
        // The testcase editor is searched for first; only when none is open does the search look
        // for a report editor, whose input is built from the repository file path and testcase
        // name instead of the objects.
        IEditorPart result = page.findEditor(new TestcaseEditor2Input(_repository, _testcase));

        if (result == null) {
            result =
                    page.findEditor(new TestcaseReportEditorInput(_repository.getFilePath(), _testcase.getName(), null));
        }

        return result;
    }

    public boolean canOpen(OpenWith open_with) {
        // Lists the same two options that open handles, so every option reported as openable also
        // opens.
        switch (open_with) {
            case TESTCASE_EDITOR:
            case TESTCASE_REPORT:
                return true;

            default:
                return false;
        }
    }

    public NavigatorTreeElementType getType() {
        return NavigatorTreeElementType.TESTCASE;
    }

    public Object getObject() {
        return _testcase;
    }

    public Serializable getCopy() {
        try {
            // The copy is a deep clone. On CloneNotSupportedException the failure is logged and
            // null is returned, so callers must handle a null copy.
            return (HTTPTestCase) _testcase.deepClone();
        }
        catch (CloneNotSupportedException e) {
            Debug.log.out("Copying a testcase failed - ", e);
            return null;
        }
    }

    public Void delete() {
        _repository.removeTestcase(_testcase);
        return null;
    }

    public void restore(Void old_state) {
        _repository.addTestcase(_testcase);
    }

    public String getName() {
        return _testcase.getName();
    }

    public SortOrder getSortOrder() {
        // The sort order depends on the testcase metadata: a testcase marked new sorts as
        // NEWLY_CREATED, and any other as WITHOUT_TIMESTAMP.
        return getMetadata().isNew() ? SortOrder.NEWLY_CREATED : SortOrder.WITHOUT_TIMESTAMP;
    }

    public ResourceMetadata getMetadata() {
        return _testcase.getMetadata();
    }

    public NavigatorSelection beneficiaries() {
        return new NavigatorSelection(Collections.emptySet());
    }

    public void setName(String new_name, boolean rename_references) {
        // rename_references is ignored. Observers are notified only after the name is set, so they
        // read the new name.
        _testcase.setName(new_name);
        _testcase.notifyObservers();
    }

    public List<String> getRelatedNames() {
        // Collects the names of every testcase in the repository, this one included, into a new
        // list.
        ArrayList<String> result = new ArrayList<String>();

        for (HTTPTestCase tc : _repository.getTestcaseList()) {
            result.add(tc.getName());
        }

        return result;
    }

    public TestcaseSelection getSelection() {
        return new TestcaseSelection(_testcase, _repository, "NavigatorView2");
    }

    public HTTPTestCase getTestcase() {
        return _testcase;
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
        return true;
    }

    public String getToolTipText() {
        // For a testcase with 3 replays the text is the name, the label text and the formatted
        // size on separate lines, then a blank line, then the replay count text for 3; without
        // replays it stops after the size.
        StringBuilder result = new StringBuilder();

        result.append(getTestcase().getName());
        result.append("\n");
        result.append(TextFactory.getText("NavigatorView.pro_testcase"));
        result.append("\n");
        result.append(NumberFormatter.formatAsBytesString(Long.valueOf(_testcase.getSize())));

        // The null check comes first because getReplays may return null as well as an empty list.
        if (_testcase.getReplays() != null && _testcase.getReplays().size() > 0) {
            result.append("\n");
            result.append("\n");
            result.append(TextFactory.getText("X_Replays", new Object[]{Integer.valueOf(_testcase.getReplays().size())}));
        }

        return result.toString();
    }
}

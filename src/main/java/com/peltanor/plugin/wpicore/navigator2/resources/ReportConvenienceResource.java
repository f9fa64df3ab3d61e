/*
 * Shows one report category of a repository as a navigator entry that opens a report dialog
 * instead of an editor. The int report type drives everything: the tree element type, the
 * localized name and tooltip, and the index into the dialog title array. Values 0, 1 and 2 stand
 * for testcase, baseline and load test. getType throws for any other value, and getName and
 * getToolTipText then throw too. Equality uses only the class and the report type, so entries from
 * different repositories compare equal. Delete and restore do nothing, and rename and related
 * names are unsupported.
 */
package com.peltanor.plugin.wpicore.navigator2.resources;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorTreeElementType;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.navigator.view.OpenReportDialog;
import com.dalvinia.plugin.wpicore.navigator.view.ReportElement;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * This is a convenience mechanism for when the Navigator tree wants access to the Report
 * dialog somehow.  Reports are separated into testcase, baseline and load test
 * categories and presented accordingly.
 */
public class ReportConvenienceResource extends NavigatorResource<Void> {
    private Repository _repository;
    /**
     * Used both as the switch key in getType and as the index into ReportElement.DIALOG_TITLES.
     */
    private int _report_type;

    public ReportConvenienceResource(Repository repository, int report_type) {
        _repository = repository;
        _report_type = report_type;
    }
    
    /**
     * Requires the exact same class and compares only the report type; the repository is not
     * checked.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!o.getClass().equals(getClass())) {
            return false;
        }
        ReportConvenienceResource other = (ReportConvenienceResource)o;
        if (_report_type == other._report_type) {
            return true;
        } else {
            return false;
        }
    }
    
    public int hashCode() {
        // XORs the class hash with the report type, so entries of one type hash alike in every
        // repository, which matches equals.
        return getClass().hashCode() ^ _report_type;
    }


    public OpenWith defaultEditor() {
        return OpenWith.REPORT_CONVENIENCE;
    }

    public boolean canOpen(OpenWith open_with) {
        switch (open_with) {
            case REPORT_CONVENIENCE:
                return true;
            default:
                return false;
        }
    }

    /**
     * The dialog sits on the active workbench window's shell and takes its title from the
     * localized DIALOG_TITLES entry at the report type. open_with is not checked, and true is
     * returned whatever the dialog does.
     */
    public boolean open(OpenWith open_with) {
        OpenReportDialog dialog =
            new OpenReportDialog(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    TextFactory.getText(ReportElement.DIALOG_TITLES[_report_type]),
                    _report_type,
                    getRepository());
        dialog.open();
        return true;
    }

    /**
     * Reports open in a dialog, so no editor is ever found.
     */
    public IEditorPart findEditor(IWorkbenchPage page) {
        return null;
    }

    public NavigatorTreeElementType getType() {
        // report types: 0 = testcase, 1 = baseline, 2 = load test
        switch (_report_type) {
            case 0:
                return NavigatorTreeElementType.TESTCASE_REPORTS;
                
            case 1:
                return NavigatorTreeElementType.BASELINE_REPORTS;
                
            case 2:
                return NavigatorTreeElementType.LOAD_TEST_REPORTS;
                
            // Any other value throws here, and getName and getToolTipText pass the exception on.
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * A new Integer is boxed on each call, so two results differ by reference; this class's own
     * equals compares the int instead.
     */
    public Object getObject() {
        
        // All of the possible objects here have their own resource types, which 
        // means we're OK to just return the report type.
        
        return new Integer(_report_type);
    }

    public Serializable getCopy() {
        return null;
    }

    /**
     * Nothing is removed and the token is null, so deleteWithUndo here pairs a no-op delete with a
     * no-op restore.
     */
    public Void delete() {
        return null;
    }

    public void restore(Void v) {
    }

    public String getName() {
        switch (getType()) {
            case TESTCASE_REPORTS:
                return TextFactory.getText("Testcase");
            case BASELINE_REPORTS:
                return TextFactory.getText("Baseline");
            case LOAD_TEST_REPORTS:
                return TextFactory.getText("Load_Test");
            // Never reached for the three known types, since getType throws first for any other
            // value.
            default:
                return "(null)";
        }
    }

    public ResourceMetadata getMetadata() {
        return null;
    }
    
    /**
     * Categories sort without a timestamp, unlike load test results.
     */
    public SortOrder getSortOrder() {
        return SortOrder.WITHOUT_TIMESTAMP;
    }

    public NavigatorSelection beneficiaries() {
        return new NavigatorSelection(Collections.EMPTY_SET);
    }

    /**
     * Categories cannot be renamed, and they provide no related names either.
     */
    public void setName(String new_name, boolean rename_references) {
        throw new UnsupportedOperationException();
    }

    public List<String> getRelatedNames() {
        throw new UnsupportedOperationException();
    }

    public ISelection getSelection() {
        // This is not something we can select in the first place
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

    /**
     * A category wraps no model object, so each model getter returns null.
     */
    public LoadtestResult getLoadtestResult() {
        return null;
    }

    public Repository getRepository() {
        return _repository;
    }

    /**
     * Edit options are not offered, in line with setName being unsupported.
     */
    public boolean offerEditOptions() {
        return false;
    }

    /**
     * Each known type maps to its own localized tooltip key.
     */
    public String getToolTipText() {
        switch (getType()) {
            case TESTCASE_REPORTS:
                return TextFactory.getText("ReportConvenienceResource.testcase_reports");
            case BASELINE_REPORTS:
                return TextFactory.getText("ReportConvenienceResource.baseline_reports");
            case LOAD_TEST_REPORTS:
                return TextFactory.getText("ReportConvenienceResource.load_test_reports");
            default:
                return null;
        }
    }
}

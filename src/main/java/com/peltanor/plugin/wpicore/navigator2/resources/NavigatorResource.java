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
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

/**
 * A NavigatorResource represents something that can appear in the Navigator view
 * as a Resource.  Basically this is an object that can be found in the repository
 * as opposed to folder and so forth.
 */
public abstract class NavigatorResource<UndeleteContext> {
    
    /**
     * Tells the Navigator how to order entries of this kind.
     */
    public static enum SortOrder {
        NEWLY_CREATED,
        WITH_TIMESTAMP,
        WITHOUT_TIMESTAMP,
    }
    
    /**
     * Editors or dialogs a resource may open; canOpen says which of them apply to a given
     * resource.
     */
    static public enum OpenWith {
        BROWSER_TESTCASE_EDITOR,
        TESTCASE_EDITOR,
        DATASET_EDITOR,
        LOAD_PROFILE_EDITOR,
        LOADTEST_EDITOR,
        TESTCASE_REPORT,
        BASELINE_REPORT,
        LOADTEST_RESULTS,
        METRICS_DASHBOARD,
        REPORT_CONVENIENCE,
    } 

    public abstract OpenWith defaultEditor();
    
    public abstract boolean canOpen(OpenWith open_with);
    
    public abstract boolean open(OpenWith open_with);
    
    public abstract IEditorPart findEditor(IWorkbenchPage page);
    
    public abstract NavigatorTreeElementType getType();
    
    public abstract Object getObject();
    
    public abstract Serializable getCopy();
    
    /**
     * Returns whatever restore needs to undo this deletion.
     */
    public abstract UndeleteContext delete();

    public abstract void restore(UndeleteContext undelete_context);

    public abstract boolean offerEditOptions();

    public abstract String getName();

    public abstract ResourceMetadata getMetadata();
    
    public abstract SortOrder getSortOrder();

    public abstract NavigatorSelection beneficiaries();

    /**
     * The second possibility for this argument is to change all references
     * to the name to the new name.
     */
    public abstract void setName(String new_name, boolean rename_references);

    /**
     * Anything related to the name of this object needs to avoid these names.
     */
    public abstract List<String> getRelatedNames();

    public abstract ISelection getSelection();

    public abstract HTTPTestCase getTestcase();

    public abstract SteppedTestcase getBrowserTestcase();

    public abstract DataSet getDataset();

    public abstract LoadProfile getLoadProfile();

    public abstract LoadtestResult getLoadtestResult();

    public abstract Repository getRepository();

    /**
     * Two resources of the same type are equal whenever getObject is null. Otherwise both the
     * repository and the object must be the same instances.
     */
    public boolean equals(Object other) {
        if (!(other instanceof NavigatorResource)) {
            return false;
        }
        NavigatorResource<?> o = (NavigatorResource<?>)other;
        if (getType() != o.getType()) {
            return false;
        } else if (getObject() == null) {
            return true;
        } else if ((getRepository() == o.getRepository()) && (getObject() == o.getObject())) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Identity hashes here mirror the identity comparisons in equals.
     */
    public int hashCode() {
        return System.identityHashCode(getObject()) ^ System.identityHashCode(getRepository()) ^ getClass().hashCode();
    }

    public abstract String getToolTipText();
    
    /**
     * This performs the deletion and returns a runnable
     * that should perform the "undo" operation.
     */
    public Runnable deleteWithUndo() {
        // The deletion happens now, before the Runnable is returned, and its token is captured for
        // the undo.
        final UndeleteContext token = delete();
        return new Runnable() {
            public void run() {
                // Every run calls restore with the same captured token.
                restore(token);
            }
        };
    }

}

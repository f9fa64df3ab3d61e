/*
 * Pastes objects held in the navigator clipboard transfer into every selected repository as
 * renamed copies. It then makes those copies the operation's selection so they can be undone.
 * execute reads the clipboard, turns each supported object into a NavigatorPastable closure, runs
 * each closure once per repository, and swaps the selection for the resulting resources. Undo
 * deletes each pasted copy through deleteWithUndo and keeps its restore action. Redo runs that
 * action instead of pasting again, so redo never makes further copies.
 */
package com.peltanor.plugin.wpicore.navigator2.operations;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.actions.NavigatorCopyAction;
import com.peltanor.plugin.wpicore.navigator2.resources.BrowserTestcaseResource;
import com.peltanor.plugin.wpicore.navigator2.resources.DataSetResource;
import com.peltanor.plugin.wpicore.navigator2.resources.LoadProfileResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.NameManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.ui.PlatformUI;

public class NavigatorPasteOperation extends AbstractNavigatorOperation {

    public NavigatorPasteOperation(NavigatorSelection selection) {
        super(TextFactory.getTranslatableText("Paste_into_X", new Serializable[0]), selection);
    }

    public boolean canExecute() {
        // Only checks that the clipboard offers the navigator transfer type, so execute can still
        // find no usable object and cancel.
        return hasPasteable();
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
        // An empty list means the clipboard held no supported object; the beep and CANCEL_STATUS
        // leave the selection untouched.
        if (getPastables().size() == 0) {
            PlatformUI.getWorkbench().getDisplay().beep();
            return Status.CANCEL_STATUS;
        }
        HashSet<NavigatorResource> resources = new HashSet<NavigatorResource>();
        // The clipboard is read again for each repository; with two repositories and three
        // supported objects, six copies are made.
        for (Repository repository : getNavigatorSelection().getSelectedRepositories()) {
            for (NavigatorPastable pastable : getPastables()) {
                if (pastable != null) {
                    // Collecting into a set means the new selection holds each returned resource
                    // once, as judged by its equals and hashCode.
                    resources.add(pastable.paste(repository));
                }
            }
        }
        // From here on, redo and undo act on the pasted copies, not on the repositories that were
        // selected.
        setNavigatorSelection(new NavigatorSelection(resources));
        RefreshManager.getInstance().refreshSoon();
        return Status.OK_STATUS;
    }

    @Override
    protected void doToResource(NavigatorResource resource) {
        // Redo brings back a copy deleted by the preceding undo, using the action that
        // undoToResource stored.
        _undelete_operations.get(resource).run();
    }

    @Override
    protected void undoToResource(NavigatorResource resource) {
        // Undo deletes the pasted copy and keeps its restore action, keyed by resource, for the
        // next redo.
        _undelete_operations.put(resource, resource.deleteWithUndo());
    }
    private Map<NavigatorResource<?>, Runnable> _undelete_operations = new HashMap<NavigatorResource<?>, Runnable>();

    private static interface NavigatorPastable {

        /**
         * Copies the captured clipboard object into the given repository and wraps the copy as a
         * navigator resource of the matching kind.
         */
        NavigatorResource paste(final Repository repository);
    }

    /**
     * Tests the object against the four supported model types in order and returns a closure that
     * captures it; any other type yields null, which getPastables drops.
     */
    private static NavigatorPastable getPastable(Object o) {
        if (o instanceof HTTPTestCase) {
            return new NavigatorPastable() {

                public NavigatorResource paste(Repository repository) {
                    final HTTPTestCase pastey = pasteHTTPTestCase((HTTPTestCase) o, repository);
                    return new TestcaseResource(repository, pastey);
                }
            };
        }

        if (o instanceof SteppedTestcase) {
            return new NavigatorPastable() {

                public NavigatorResource paste(Repository repository) {
                    final SteppedTestcase pastey = pasteBrowserTestcase((SteppedTestcase) o, repository);
                    return new BrowserTestcaseResource(repository, pastey);
                }
            };
        }

        if (o instanceof DataSet) {
            return new NavigatorPastable() {

                public NavigatorResource paste(Repository repository) {
                    final DataSet pastey = pasteDataSet((DataSet) o, repository);
                    return new DataSetResource(repository, pastey);
                }
            };
        }

        if (o instanceof LoadProfile) {
            return new NavigatorPastable() {

                public NavigatorResource paste(Repository repository) {
                    final LoadProfile pastey = pasteLoadProfile((LoadProfile) o, repository);
                    return new LoadProfileResource(repository, pastey);
                }
            };
        }

        return null;
    }

    private static List<NavigatorPastable> getPastables() {
        Clipboard clippy = new Clipboard(PlatformUI.getWorkbench().getDisplay());
        // Contents come back as an Object array in the navigator transfer format, or null when
        // none are present; the clipboard is disposed as soon as they are read.
        Object[] os = (Object[]) clippy.getContents(NavigatorCopyAction.NAVIGATOR_TRANSFER);
        clippy.dispose();
        List<NavigatorPastable> result = new ArrayList<NavigatorPastable>();
        if (os == null) {
            return result;
        }
        for (Object o : os) {
            NavigatorPastable pastable = getPastable(o);
            if (pastable != null) {
                result.add(pastable);
            }
        }
        return result;
    }

    public static boolean hasPasteable() {
        // Disposal sits in finally so the clipboard is released whether a match returns early or
        // the scan runs to the end.
        Clipboard clippy = new Clipboard(PlatformUI.getWorkbench().getDisplay());
        try {
            for (TransferData td : clippy.getAvailableTypes()) {
                if (NavigatorCopyAction.NAVIGATOR_TRANSFER.isSupportedType(td)) {
                    return true;
                }
            }
        } finally {
            clippy.dispose();
        }

        return false;
    }

    private static HTTPTestCase pasteHTTPTestCase(HTTPTestCase pastey, Repository repository) {
        try {
            // Cloning first leaves the clipboard object unchanged, so it can be pasted again.
            pastey = (HTTPTestCase) pastey.deepClone();
            Collection<String> extant_names = new HashSet<String>();
            for (HTTPTestCase tc : repository.getTestcaseList()) {
                extant_names.add(tc.getName());
            }
            // The new name is derived from the copied name and from the names of this repository's
            // existing HTTP test cases.
            String new_name = NameManager.synthesizeName(pastey.getName(), extant_names);
            pastey.setName(new_name);
            repository.addTestcase(pastey);
            return pastey;
        } catch (CloneNotSupportedException e) {
            Debug.log.out("pasteHTTPTestCase - ", e);
        }
        // Reached only when cloning fails, after the failure has been logged.
        return null;
    }

    private static SteppedTestcase pasteBrowserTestcase(SteppedTestcase pastey, Repository repository) {
        try {
            pastey = (SteppedTestcase) pastey.deepClone();
            Collection<String> extant_names = new HashSet<String>();
            // Only browser test case names are gathered, so the new name is chosen against that
            // list alone.
            for (SteppedTestcase tc : repository.getBrowserTestcaseList()) {
                extant_names.add(tc.getName());
            }
            String new_name = NameManager.synthesizeName(pastey.getName(), extant_names);
            pastey.setName(new_name);
            repository.addBrowserTestcase(pastey);
            return pastey;
        } catch (CloneNotSupportedException e) {
            Debug.log.out("pasteBrowserTestcase - ", e);
        }
        return null;
    }

    private static DataSet pasteDataSet(DataSet pastey, Repository repository) {
        Collection<String> extant_names = new HashSet<String>();
        for (DataSet ds : repository.getDatasetList()) {
            extant_names.add(ds.getName());
        }
        String new_name = NameManager.synthesizeName(pastey.getName(), extant_names);
        // DataSet.copy produces the copy under the new name, so this path needs no clone step and
        // no CloneNotSupportedException handling.
        pastey = DataSet.copy(pastey, new_name);
        repository.addDataset(pastey);
        return pastey;
    }

    private static LoadProfile pasteLoadProfile(LoadProfile pastey, Repository repository) {
        try {

            Collection<String> extant_names = new HashSet<String>();
            for (LoadProfile ds : repository.getProfileList()) {
                extant_names.add(ds.getName());
            }
            // Unlike the test case paths, this path computes the name from the original before it
            // makes the clone, then sets that name on the clone.
            String new_name = NameManager.synthesizeName(pastey.getName(), extant_names);
            pastey = (LoadProfile) pastey.deepClone();
            pastey.setName(new_name);
            repository.addProfile(pastey);
            return pastey;
        } catch (CloneNotSupportedException e) {
            Debug.log.out("pasteLoadProfile - ", e);
        }
        return null;
    }
}

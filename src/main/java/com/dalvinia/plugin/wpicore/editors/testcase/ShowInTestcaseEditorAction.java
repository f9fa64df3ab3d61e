/*
 * Opens the testcase editor for the root testcase of the current selection. It uses the source
 * part's window by default, or, with Shift held, a separate workbench window that is reused until
 * closed. If the repository's testcase list does not contain the testcase, a blocking restore
 * dialog runs first, and cancelling it aborts. updateSelection enables the action only when the
 * selection has both a root testcase and a repository. run without an event always uses the
 * existing window.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ShowInAction;
import com.dalvinia.plugin.wpicore.dialogs.RestoreTestcaseDialog;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.WorkbenchException;

/**
 * Action for opening the testcase editor for the selected Testcase.
 */
public class ShowInTestcaseEditorAction extends ShowInAction
{
    public ShowInTestcaseEditorAction (IWorkbenchPart source)
    {
        super (TextFactory.getText ("Testcase_Editor"), source);
        setImageDescriptor (WPImageCache.getInstance ()
                            .getImageDescriptor ("16x16/testcase.png")); //$NON-NLS-1$
    }
    
    @Override public void runWithEvent (Event event)
    {
        IWorkbenchPartSite site = _source_part.getSite ();
        ISingleTestcaseElementSelection selection =
                (ISingleTestcaseElementSelection)_source_provider.getSelection ();
        HTTPTestCase testcase = selection.getRootTestcase ();
        if (testcase == null)
        {
            // The action is only enabled when a root testcase is selected,
            // so this should not normally happen:
            return;
        }
            
        Repository repo = selection.getRepository ();
        if (repo == null)
        {
            // Without a repository there is no testcase list to check against and no editor input,
            // so nothing opens.
            return;
        }
        // The testcase is absent from the repository's list, so the user must confirm restoring it
        // before the editor can open.
        if (repo.getTestcaseList ().contains (testcase) == false)
        {
            RestoreTestcaseDialog dlg = new RestoreTestcaseDialog (site.getShell (),
                    testcase, repo);
            // Blocks until the dialog closes, so the status is known before continuing.
            dlg.setBlockOnOpen (true);
            int status = dlg.open ();
            // Any result other than CANCEL goes on to open the editor.
            if (status == Window.CANCEL)
            {
                return;
            }
        }
        IWorkbenchWindow window = getTargetWindow (event, selection);
        EditorManager.getInstance ().showInTestcaseEditor (window, selection);
    }

    private IWorkbenchWindow getTargetWindow (Event event,
                                              ISingleTestcaseElementSelection selection)
    {
        // Holding Shift opens the editor in a new window:
        if (event != null
            && (event.stateMask & SWT.SHIFT) != 0)
        {
            try
            {
                return getNewWindow (selection);
            }
            catch (WorkbenchException we)
            {
                Debug.log.out ("ShowInTestcaseEditorAction - error opening editor in new window, will " //$NON-NLS-1$
                               + "open in existing window instead", we); //$NON-NLS-1$
            }
        }
        // The default target is the window that hosts the source part.
        return _source_part.getSite ().getWorkbenchWindow ();
    }

    private IWorkbenchWindow getNewWindow (ISingleTestcaseElementSelection selection)
            throws WorkbenchException
    {
        // The window is created lazily and at most one exists at a time; later Shift-runs reuse it
        // until it closes.
        if (_new_window == null)
        {
            IWorkbench wb = _source_part.getSite ().getWorkbenchWindow ().getWorkbench ();
            // The new window is opened with editor input built from the selection's repository and
            // testcase.
            IEditorInput editor_input =
                    EditorManager.createEditorParameters (selection.getRepository (),
                                                          selection.getITestcase ())
                                 .getEditorInput ();
            // Passing null asks the workbench for its default perspective.
            _new_window = wb.openWorkbenchWindow (null, editor_input);
            _new_window.openPage (null, null);
            
            // Clears _new_window when that window closes, so the next Shift-run opens a fresh one.
            // It then removes itself, so each created window leaves no listener behind.
            wb.addWindowListener (new IWindowListener ()
            {
                public void windowOpened (IWorkbenchWindow window) {}
                public void windowDeactivated (IWorkbenchWindow window) {}
                public void windowClosed (IWorkbenchWindow window)
                {
                    if (window == _new_window)
                    {
                        _new_window = null;
                        window.getWorkbench ().removeWindowListener (this);
                    }
                }
                public void windowActivated (IWorkbenchWindow window) {}
            });
        }
        return _new_window;
    }
    
    @Override public void run ()
    {
        // Having no event means Shift is never detected, so the existing window is used.
        runWithEvent (null);
    }

    @Override protected void updateSelection (ISelection selection)
    {
        if (selection instanceof ISingleTestcaseElementSelection == false)
        {
            setEnabled (false);
            return;
        }
        ISingleTestcaseElementSelection tcsel = (ISingleTestcaseElementSelection)selection;
        boolean has_testcase = tcsel.getRootTestcase () != null;
        boolean has_repo = tcsel.getRepository () != null;

        setEnabled (has_testcase && has_repo);
    }
    
    /**
     * Not private, because the anonymous window listener resets it on close.
     */
    IWorkbenchWindow _new_window = null;
}

/*
 * Provides a workbench window action that opens TransactionEditor2 on the current transaction
 * selection. selectionChanged keeps the last selection that is an iTransactionSelection and
 * enables the action only while one is held. run opens the editor for it in the active page.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

/**
 * Opens TransactionEditor2 for the selected transaction
 * 
 */
public class TransactionEditor2Launcher implements
        IWorkbenchWindowActionDelegate {

    @Override
    public void dispose() {
        _window = null;
    }

    @Override
    public void init(IWorkbenchWindow window) {
        _window = window;
    }

    @Override
    public void run(IAction action) {
        try {
            // Because the action is enabled only while a transaction selection is held, _selection
            // is normally non-null here.
            _window.getActivePage().openEditor(new TransactionEditor2Input( _selection ), TransactionEditor2.ID);
        } catch (PartInitException pie) {
            // A failure to open the editor is written to the plug-in log as an error status, and
            // nothing is shown to the user.
            WpiCore.getDefault().getLog().log(new Status(Status.ERROR, "com.dalvinia.wpicore", pie.getLocalizedMessage(), pie));
        }
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // Any other kind of selection clears the held one and disables the action.
        if (selection instanceof iTransactionSelection)
        	_selection = (iTransactionSelection)selection;
        else
        	_selection = null;
        action.setEnabled(_selection != null);
    }

    private IWorkbenchWindow _window;
    private iTransactionSelection _selection;

}

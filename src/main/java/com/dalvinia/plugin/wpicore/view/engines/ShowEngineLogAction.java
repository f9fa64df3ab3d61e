/*
 * Defines an Action that opens the diagnostic log of each selected engine row in the default text
 * editor. The action starts disabled. A post-selection listener on the table's viewer enables it
 * only when the selection is a non-empty StructuredSelection and the data provider returns a log
 * input for every selected element. When run, it reads the viewer selection again and opens one
 * editor per element that has a log, skipping any element without one. A PartInitException ends
 * the loop; it is written to the plugin log and shown in an error dialog.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.WPImageCache;

import java.util.Iterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Shows the engine diagnostic log in a text editor
 * 
 */
class ShowEngineLogAction extends Action {

    /**
     * Supplies the viewer, the view's workbench page and the data provider that turns table
     * elements into log editor inputs.
     */
    final EngineTable _table;

    public ShowEngineLogAction(EngineTable table) {
        super(TextFactory.getText("Show_Log"), WPImageCache.getInstance().getImageDescriptor("text.png")); //$NON-NLS-1$ //$NON-NLS-2$
        Assert.isNotNull(table, "table"); //$NON-NLS-1$
        _table = table;
        // The action stays disabled until the first post-selection event, which may come after the
        // user finishes changing the selection.
        setEnabled(false);
        _table.getViewer().addPostSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                setEnabled(shouldEnableFor(event.getSelection()));
            }

            /**
             * @return true if every selected engine has a diagnostic log
             */
            private boolean shouldEnableFor(ISelection selection) {
                // Other ISelection types and empty selections always disable the action.
                if (selection.isEmpty() || !(selection instanceof StructuredSelection)) {
                    return false;
                }
                // The data provider is fetched on each event, so a provider swapped on the table
                // is picked up on the next selection change.
                EngineDataProvider dataprovider = _table._provider.getDataProvider();
                Iterator<?> it = ((StructuredSelection) selection).iterator();
                while (it.hasNext()) {
                    // A single element without a log disables the action; for example, a selection
                    // of three engines where one has no log leaves it off.
                    if (dataprovider.getDiagnosticLog(it.next()) == null) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void run() {
        // The selection is read again here rather than cached from the listener, so run reflects
        // the viewer's state at the time of the click.
        ISelection selection = _table.getViewer().getSelection();
        if (!selection.isEmpty() && selection instanceof StructuredSelection) {
            IWorkbenchPage page = _table._view.getSite().getPage();
            EngineDataProvider dataprovider = _table._provider.getDataProvider();
            try {
                Iterator<?> it = ((StructuredSelection) selection).iterator();
                while (it.hasNext()) {
                    IEditorInput input = dataprovider.getDiagnosticLog(it.next());
                    // This covers logs that disappeared after the action was enabled; those
                    // elements are skipped while the rest still open.
                    if (input == null) {
                        continue;
                    }
                    // The third argument activates each opened editor, so the last log opened ends
                    // up in front.
                    page.openEditor(input, "org.eclipse.ui.DefaultTextEditor", true); //$NON-NLS-1$
                }
            }
            catch (PartInitException pie) {
                IStatus status = new Status(IStatus.ERROR, "com.dalvinia.wpicore", pie.getLocalizedMessage(), pie); //$NON-NLS-1$
                WpiCore.getDefault().getLog().log(status);
                // The error is both logged and shown; editors opened before the failure stay open,
                // and the remaining selected logs are not opened.
                ErrorDialog.openError(_table.getViewer().getControl().getShell(), null, null, status);
            }
        }
    }
}

/*
 * Open-report handler bound to a whole workbench window. It follows the window's selection
 * service, so a selection in any part of the window drives enablement, and reports open on the
 * window's active page.
 */
package com.dalvinia.plugin.wpicore.workbench.commands;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

class WindowScopedOpenReportHandler
    extends OpenReportHandler implements ISelectionListener {

    WindowScopedOpenReportHandler(IWorkbenchWindow window) {
        _window = window;
        _selection_service = window.getSelectionService();
        // Post-selection events arrive after the selection settles, for instance once keyboard
        // navigation pauses, so reports are not rebuilt on every step.
        _selection_service.addPostSelectionListener(this);
    }

    @Override
    public void dispose() {
        // This must mirror the post-selection registration in the constructor; removing a plain
        // selection listener would leave this one attached.
        _selection_service.removePostSelectionListener(this);
        super.dispose();
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        processSelection(selection);
    }

    @Override
    protected IWorkbenchPage getPage() {
        return _window.getActivePage();
    }

    @Override
    protected ISelection getSelection() {
        return _selection_service.getSelection();
    }

    private final IWorkbenchWindow _window;
    private final ISelectionService _selection_service;

}

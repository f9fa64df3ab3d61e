/*
 * Open-report handler bound to one part site. It listens to that site's selection provider,
 * recomputes enablement on each change, and opens reports on the site's page. dispose must run to
 * detach the listener that the constructor adds.
 */
package com.dalvinia.plugin.wpicore.workbench.commands;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchSite;

class SiteScopedOpenReportHandler
    extends OpenReportHandler implements ISelectionChangedListener {

    SiteScopedOpenReportHandler(IWorkbenchSite site) {
        _site = site;
        _selection_provider = site.getSelectionProvider();
        // Registering here makes enablement follow the part's selection from construction until
        // dispose.
        _selection_provider.addSelectionChangedListener(this);
    }

    @Override
    public void dispose() {
        // The listener is detached first, so no later selection event reaches a disposed handler.
        _selection_provider.removeSelectionChangedListener(this);
        super.dispose();
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        processSelection(event.getSelection());
    }

    @Override
    protected IWorkbenchPage getPage() {
        return _site.getPage();
    }

    @Override
    protected ISelection getSelection() {
        return _selection_provider.getSelection();
    }

    private final IWorkbenchSite _site;
    private final ISelectionProvider _selection_provider;

}

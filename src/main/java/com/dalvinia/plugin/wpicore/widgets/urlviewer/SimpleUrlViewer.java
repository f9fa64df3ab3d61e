/*
 * Implements UrlViewer by forwarding filters, input, refresh, updates, selection, open listeners
 * and menus to the JFace ColumnViewer that a subclass returns from getViewer. getViewer is called
 * afresh on every use instead of being cached. It also manages command handler activations:
 * setHandlerService deactivates those registered on the previous service, then asks
 * activateHandlers for new ones on the new service.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

abstract class SimpleUrlViewer implements UrlViewer {
    protected abstract ColumnViewer getViewer();


    @Override
    public void addFilter(ViewerFilter filter) {
        getViewer().addFilter(filter);
    }

    @Override
    public Control getControl() {
        return getViewer().getControl();
    }

    @Override
    public IPostSelectionProvider getPostSelectionProvider() {
        // The viewer itself serves as the post-selection provider, so listeners receive its
        // selections as they are.
        return getViewer();
    }

    @Override
    public void removeFilter(ViewerFilter filter) {
        getViewer().removeFilter(filter);
    }

    @Override
    public void setFilters(ViewerFilter... filters) {
        getViewer().setFilters(filters);
    }

    @Override
    public ViewerComparator getCurrentSorter() {
        return getViewer().getComparator();
    }

    @Override
    public void setInput(Collection<HTTPTestCase> testcases) {
        getViewer().setInput(testcases);
    }

    @Override
    public Collection<HTTPTestCase> getVisibleTestcases() {
        // Input must already have been set to a collection of test cases. The result is a
        // read-only view over that same collection, so later changes to it show through.
        return Collections.unmodifiableCollection((Collection<HTTPTestCase>)getViewer().getInput());
    }

    @Override
    public void refresh() {
        getViewer().refresh();
    }

    @Override
    public void update(Object element, String[] properties) {
        getViewer().update(element, properties);
    }

    @Override
    public void update(Object[] elements, String[] properties) {
        getViewer().update(elements, properties);
    }

    @Override
    public void addOpenListener(IOpenListener listener) {
        getViewer().addOpenListener(listener);
    }

    @Override
    public void select(Collection<?> elements) {
        // Passing true asks the viewer to reveal the selected elements; an empty collection clears
        // the selection.
        getViewer().setSelection(new StructuredSelection(elements.toArray()), true);
    }

    @Override
    public ISelection getSelection() {
        return getViewer().getSelection();
    }


    @Override
    public Object getAdapter(Class adapter) {
        // This object is checked before the viewer, so a type that both implement resolves to this
        // wrapper.
        if (adapter.isInstance(this)) {
            return this;
        }

        ColumnViewer viewer = getViewer();
        if (viewer != null && adapter.isInstance(viewer)) {
            return viewer;
        } else {
            return null;
        }
    }

    /**
     * Returns an empty list by default; subclasses override it to activate their handlers, and the
     * returned activations are kept so they can be deactivated later.
     */
    protected Collection<IHandlerActivation> activateHandlers(IHandlerService service) {
        return new ArrayList<IHandlerActivation>();
    }

    @Override
    public void setHandlerService(IHandlerService service) {
        // Passing the same service again does nothing, so handlers are never activated twice on
        // it.
        if (_handler_service == service) {
            return;
        }

        //deactivate old handlers
        if (_handler_service != null) {
            if (_active_handlers != null) {
                _handler_service.deactivateHandlers(_active_handlers);
            }
        }

        _handler_service = service;
        // The activations are cleared before reactivating, so a null service leaves no stale
        // activations behind.
        _active_handlers = null;

        //activate new handlers
        if (service != null) {
            _active_handlers = activateHandlers(service);
        }
    }

    private IHandlerService _handler_service;
    private Collection<IHandlerActivation> _active_handlers;


    @Override
    public void setItemContextMenu(Menu menu) {
        getViewer().getControl().setMenu(menu);
    }
}

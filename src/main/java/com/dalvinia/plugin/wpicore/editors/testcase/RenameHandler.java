/*
 * Command handler that starts in-place editing of the single selected row in the ordered URL tree.
 * Enablement is recomputed in two ways: by the framework through setEnabled, which reads the
 * ordered viewer's selection, and by a post-selection listener on the editor's URL viewer, which
 * the constructor attaches and dispose removes. Both paths require exactly one selected element, a
 * write-enabled repository, the ordered view as the only active viewer, and an element type that
 * the title column accepts as editable.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTree;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.OrderedUrlTreeFactory;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewerFactory;
import com.dalvinia.util.CollectionUtils;

import java.util.Collection;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Class which will start editing for the selected item, if its title can be renamed 
 * (ie. pages and transactions).
 */
class RenameHandler extends AbstractHandler {
    
    /** Constructor */
    RenameHandler (TestcaseEditorPane editor) {
        _editor = editor;
        // Adds the same listener instance that dispose later removes.
        editor.getUrlViewer().getPostSelectionProvider().addPostSelectionChangedListener (_listener);
    }

    @Override
    public Object execute (ExecutionEvent event) throws ExecutionException {
        final OrderedUrlTreeFactory orderedfactory = _editor.getOrderedViewerFactory();
        // Relies on enablement: checkEnabled refuses to enable while the ordered factory has
        // created no viewer.
        final OrderedUrlTree viewer = (OrderedUrlTree) orderedfactory.getCreatedViewer();
        final IStructuredSelection selection = (IStructuredSelection) viewer.getSelection(); 
        // Edits column 0; the first element is the only one, because enablement requires a single
        // selection.
        viewer.getViewer().editElement (selection.getFirstElement(), 0);
        return null;
    }

    @Override
    public void setEnabled (Object evaluationContext) {
        setBaseEnabled (checkEnabled());
    }

    private boolean checkEnabled () {
        final OrderedUrlTreeFactory recfactory = _editor.getOrderedViewerFactory();
        final UrlViewer viewer = recfactory.getCreatedViewer();
        // Until the ordered viewer exists, there is no selection to rename.
        if (viewer == null) {
            return false;
        } else {
            return checkEnabled (viewer.getSelection()); 
        }
    }

    private boolean checkEnabled (ISelection selection) {
        if (! (selection instanceof IStructuredSelection)) { 
            return false;
        }   
        final IStructuredSelection ss = (IStructuredSelection) selection;
        if (ss.size() != 1) {
            // only single-selection renames are supported
            return false;
        } else if (! _editor.getTestcaseSelection().core_data.repository.isWriteEnabled()) {
            return false;
        } else {
            final Collection<UrlViewerFactory> active_viewers = _editor.getSelectableViewer().getSelectedViewer();
            // A null result from getSelectedViewer is treated the same as having no active viewer.
            if (active_viewers == null) {
                return false;
            } else if (active_viewers.size() != 1) { 
                return false;
            } else if (CollectionUtils.first (active_viewers) != _editor.getOrderedViewerFactory()) {
                // only rename tree items from the ordered view
                return false;
            } else {
                return CustomTestcaseElementTitleColumn.isEditableType (ss.getFirstElement());
            }
        }
    }
    
    void updateEnabled (ISelection selection) {
        setBaseEnabled (checkEnabled (selection));
    }

    @Override
    public void dispose () {
        _editor.getUrlViewer().getPostSelectionProvider().removePostSelectionChangedListener (_listener);
        super.dispose();
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    private final ISelectionChangedListener _listener = new ISelectionChangedListener () {
        @Override
        public void selectionChanged (SelectionChangedEvent event) {
            updateEnabled (event.getSelection());
        }
    };

    private final TestcaseEditorPane _editor;
    
}

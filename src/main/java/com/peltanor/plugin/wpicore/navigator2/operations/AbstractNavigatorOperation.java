/*
 * Base for undoable navigator operations: each one applies a per-resource action to every resource
 * in a NavigatorSelection. It registers itself in the navigator view's undo context. execute and
 * redo both walk the selection calling doToResource, and undo walks it calling undoToResource.
 * Subclasses therefore supply only the forward and reverse step for one resource, and they keep
 * whatever state the reverse step needs. The selection is re-read through stripClosedRepositories
 * on every pass, and subclasses may swap it with setNavigatorSelection.
 */
package com.peltanor.plugin.wpicore.navigator2.operations;

import com.webperfcenter.util.TranslatableText;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

abstract class AbstractNavigatorOperation extends AbstractOperation {

    private NavigatorSelection _selection;
    private TranslatableText _text;

    /**
     * Adding the navigator view undo context is what lets undo and redo requests made against that
     * context reach this operation.
     */
    private AbstractNavigatorOperation(String label, NavigatorSelection selection) {
        super(label);
        _selection = selection;
        if (_selection == null) {
            throw new NullPointerException("selection");
        }
        addContext(NavigatorUtils.getNavigatorViewUndoContext());
    }

    AbstractNavigatorOperation(TranslatableText text, NavigatorSelection selection) {
        // The label is the translatable text with the selection's summary filled in as its only
        // parameter.
        this(text.params(new String[]{selection.summarize(true)}).toString(), selection);
        _text = text;
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // The first execution is the same as a redo, and this method always reports OK whatever
        // the per-resource steps did.
        redo(monitor, info);
        return Status.OK_STATUS;
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        for (NavigatorResource resource : getNavigatorSelection().getResources()) {
            doToResource(resource);
        }
        return Status.OK_STATUS;
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        for (NavigatorResource resource : getNavigatorSelection().getResources()) {
            undoToResource(resource);
        }
        return Status.OK_STATUS;
    }

    @Override
    public boolean canUndo() {
        // The selection can be replaced through setNavigatorSelection, so availability is checked
        // against the current, filtered selection rather than the one given to the constructor.
        if (getNavigatorSelection() != null) {
            return true;
        }
        return false;
    }

    public boolean canRedo() {
        if (getNavigatorSelection() != null) {
            return true;
        }
        return false;
    }

    protected final void setNavigatorSelection(NavigatorSelection selection) {
        _selection = selection;
    }

    protected final NavigatorSelection getNavigatorSelection() {
        // Filtering happens on every call, so redo and undo skip resources whose repository was
        // closed after the operation was created.
        return _selection.stripClosedRepositories();
    }

    protected abstract void doToResource(NavigatorResource resource);

    protected abstract void undoToResource(NavigatorResource resource);
}

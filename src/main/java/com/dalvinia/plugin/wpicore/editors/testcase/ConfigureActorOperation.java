/*
 * Undoable operation that applies a batch of actor edits in one step. redo, which execute also
 * uses, deletes each edit's _edited object and creates its _created one; undo deletes _created and
 * recreates _edited. Edits whose isSameActor() is true are skipped in both directions. When at
 * least one edit is applied, a refresh is requested from RefreshManager; when none is,
 * CANCEL_STATUS is returned and no refresh is queued.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.plugin.wpicore.view.actors.EditedActor;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ConfigureActorOperation extends AbstractOperation
{
    /**
     * The collection reference is stored as given, so redo and undo walk the same edits each time.
     */
    private final Collection<? extends EditedActor<?> > _actors;

    public ConfigureActorOperation(final String label,
                                   final Collection<? extends EditedActor<?> > actors)
    {
        super(label);
        _actors = actors;
    }

    @Override
    public IStatus execute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException
    {
        // The first run and every later redo take the same path.
        return redo(monitor, info);
    }

    @Override
    public IStatus redo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException
    {
        boolean changed = false;
        for (final EditedActor<?> edit : _actors)
        {
	    if (edit.isSameActor()) continue;
	    
	    if (edit._edited != null) edit._edited.delete();
	    if (edit._created != null) edit._created.create();
            changed = true;
        }
        // Example: three edits that all report isSameActor() leave changed false, so the result is
        // CANCEL_STATUS and no refresh happens.
        if (!changed) return Status.CANCEL_STATUS;

	RefreshManager.getInstance().refreshSoon();
        return Status.OK_STATUS;
    }

    @Override
    public IStatus undo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException
    {
        boolean changed = false;
        for (final EditedActor<?> edit : _actors)
        {
	    if (edit.isSameActor()) continue;
	    
	    // The steps run in the reverse order of redo, so the object that redo created is removed
	    // before the one it deleted is recreated.
	    if (edit._created != null) edit._created.delete();
	    if (edit._edited != null) edit._edited.create();
            changed = true;
        }

        if (!changed) return Status.CANCEL_STATUS;

        RefreshManager.getInstance().refreshSoon();
        return Status.OK_STATUS;
    }
}

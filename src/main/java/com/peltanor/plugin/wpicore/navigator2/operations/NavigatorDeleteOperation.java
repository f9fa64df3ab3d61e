/*
 * Deletes the selected navigator resources and runs a set of data-source removal commands, all as
 * one undoable step. redo runs every removal command, then deletes each resource through
 * deleteWithUndo and keeps the returned restore action for that resource. undo reverses the
 * commands and then runs those restore actions. The view is refreshed after either direction.
 */
package com.peltanor.plugin.wpicore.navigator2.operations;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.trainer.playback.datasource2.management.RemoveDataSourceCommand;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class NavigatorDeleteOperation extends AbstractNavigatorOperation {

    public NavigatorDeleteOperation(NavigatorSelection selection,
            final Collection<RemoveDataSourceCommand> datasource_removals) {
        super(TextFactory.getTranslatableText("Delete_X", new Serializable[0]),
                selection);
        _datasource_removals = datasource_removals;
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // Data-source removals run before any resource is deleted, and undo likewise restores them
        // before the resources come back.
        for (RemoveDataSourceCommand cmd : _datasource_removals) {
            cmd.execute();
        }
        
        IStatus result = super.redo(monitor, info);
        RefreshManager.getInstance().refreshSoon();
        return result;
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        for (RemoveDataSourceCommand cmd : _datasource_removals) {
            cmd.doUndo();
        }
        
        IStatus result = super.undo(monitor, info);
        RefreshManager.getInstance().refreshSoon();
        return result;
    }
  
    @Override
    protected void doToResource(NavigatorResource resource) {
        // Each redo stores a fresh restore action, replacing any action left by an earlier redo of
        // the same resource.
        _undelete_operations.put(resource, resource.deleteWithUndo());
    }

    @Override
    protected void undoToResource(NavigatorResource resource) {
        // Undo must follow a redo that stored an action for an equal resource, since the action is
        // looked up by resource key.
        _undelete_operations.get(resource).run();
    }
    private final Map<NavigatorResource<?>, Runnable> _undelete_operations = new HashMap<NavigatorResource<?>, Runnable>();
    private final Collection<RemoveDataSourceCommand> _datasource_removals;
}

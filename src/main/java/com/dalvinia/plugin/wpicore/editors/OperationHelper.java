/*
 * Runs undoable operations through the workbench's shared operation history, tagging each one with
 * this helper's own UI undo context and, if set, a repository element context. The history is
 * fetched lazily on first use. A single filter listener forwards history events only for
 * operations carrying the UI context to the listeners registered here. Execute and undo failures
 * are logged and shown in an error dialog instead of being thrown, and clearHistory and dispose
 * flush the operations held under these contexts.
 */
package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.workbench.operation.UndoContextFactory;
import com.dalvinia.repository.Repository;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;

/**
 * Behavior
 * -- Operations are tagged with "contexts". These are used to separate undo stacks.
 *    Operations run through this helper get the "ui" context, plus an optional
 *    repository element context.
 */
public class OperationHelper implements IAdaptable {
    
    /**
     * The workbench must be non-null, or Assert throws; the operation history is not fetched until
     * first needed.
     */
    public OperationHelper(IWorkbench workbench) {
        Assert.isNotNull(workbench);
        _workbench = workbench;
    }
    
    
    /**
     * Synchronized so the history is fetched once; a filter created by addOperationListener before
     * this first fetch is attached here, since that method attaches only when the history already
     * exists.
     */
    private synchronized IOperationHistory getUndoHistory() {
        if (_operation_history == null) {
            _operation_history = _workbench.getOperationSupport().getOperationHistory();
            if (_context_filter != null) {
                _operation_history.addOperationHistoryListener(_context_filter);
            }
        }
        return _operation_history;
    }
    
    
    public IShellProvider getShellProvider() {
        return _workbench.getActiveWorkbenchWindow();
    }
    
    
    /**
     * Null means execute and undo run without a progress monitor; subclasses can override to
     * supply one.
     */
    protected IProgressMonitor getProgressMonitor() {
        return null;
    }
    
    
    /**
     * An ExecutionException is logged under the plug-in id and shown in an error dialog on the
     * active shell; the caller gets the ERROR status rather than the exception.
     */
    public IStatus runOperation(IUndoableOperation operation) {
        IStatus result;
        
        try {
            result = runOperationWithException(operation);
        } catch (ExecutionException ee) {
            result = new Status(IStatus.ERROR, "com.dalvinia.wpicore", ee.getLocalizedMessage(), ee); //$NON-NLS-1$
            WpiCore.getDefault().getLog().log(result);
            ErrorDialog.openError(getShell(), null, null, result);
        }
        
        return result;
    }
    
    
    /**
     * Contexts are added before execute so the history files the operation under them; passing
     * this as the adaptable lets the history or operation ask getAdapter for a Shell.
     */
    public IStatus runOperationWithException(IUndoableOperation operation) throws ExecutionException {
        // add the overriding UI-specific context
        assignContexts(operation);
        
        // do it -- getUndoHistory() fetches the workbench operation history
        // on its first call
        return getUndoHistory().execute(operation, getProgressMonitor(), this);
    }
    
    
    /**
     * For operations already performed elsewhere: they get the same contexts and go straight onto
     * the undo stack without being executed.
     */
    public void addPreExecutedOperation(IUndoableOperation operation) {
        assignContexts(operation);
        getUndoHistory().add(operation);
    }
    
    
    /**
     * The element context is read at call time, so changing it later does not retag operations
     * already recorded.
     */
    private void assignContexts(IUndoableOperation operation) {
        operation.addContext(_ui_undo_context);
        
        // add any element-specific context
        if (_element_context != null) {
            operation.addContext(_element_context);
        }
    }
    
    
    /**
     * Uses the same error handling as runOperation.
     */
    public IStatus undoOperation(IUndoableOperation operation) {
        IStatus result;
        
        try {
            result = getUndoHistory().undoOperation(operation, getProgressMonitor(), this);
        } catch (ExecutionException ee) {
            result = new Status(IStatus.ERROR, "com.dalvinia.wpicore", ee.getLocalizedMessage(), ee); //$NON-NLS-1$
            WpiCore.getDefault().getLog().log(result);
            ErrorDialog.openError(getShell(), null, null, result);
        }
        
        return result;
    }
    
    
    /**
     * Return the UI undo context.
     */
    public IUndoContext getUndoContext() {
        return _ui_undo_context;
    }
    
    
    /**
     * Adapts to the active Shell, or to this helper itself.
     */
    public Object getAdapter(Class adapter) {
        // A Shell request returns the active window's shell; any other type returns this helper if
        // it is an instance of that type, for example OperationHelper or IAdaptable, and otherwise
        // null.
        if (adapter == Shell.class) {
            return getShell();
        }
        else if (adapter.isInstance(this)) {
            return this;
        }
        
        return null;
    }
    
    
    public Shell getShell() {
        return getShellProvider().getShell();
    }
    
    
    /**
     * Does nothing if the history was never fetched. It flushes undo and redo entries for both
     * contexts, with the last argument false, whereas dispose passes true there.
     */
    public void clearHistory() {
        if (_operation_history == null) {
            return;
        }
        
        _operation_history.dispose(_ui_undo_context, true, true, false);

        if (_element_context != null) {
            _operation_history.dispose(_element_context, true, true, false);
        }
    }
    
    
    /**
     * Only the UI context is flushed here; the filter is detached and the history reference
     * cleared, so a later call to getUndoHistory fetches it again.
     */
    public synchronized void dispose() {
        if (_operation_history != null) {
            _operation_history.dispose(_ui_undo_context, true, true, true);
            
            if (_context_filter != null) {
                _operation_history.removeOperationHistoryListener(_context_filter);
                _context_filter = null;
            }
            
            _operation_history = null;
        }
    }
    
    
    /**
     * The filter is built once and shared by all listeners; it is attached now only if the history
     * is already fetched, and otherwise getUndoHistory attaches it.
     */
    public synchronized void addOperationListener(final IOperationHistoryListener listener) {
        Assert.isNotNull(listener);
        
        _listeners = (IOperationHistoryListener[])ArrayUtils.addTo(_listeners, listener);
        
        if (_context_filter == null) {
            _context_filter = new IOperationHistoryListener() {
                public void historyNotification(OperationHistoryEvent event) {
                    // Operations without this helper's UI context, such as those run by other
                    // helpers on the same shared history, are ignored.
                    if (!event.getOperation().hasContext(_ui_undo_context)) {
                        return;
                    }
                    
                    // A RuntimeException from one listener is logged and does not stop dispatch to
                    // the rest.
                    for (IOperationHistoryListener listener : _listeners) {          
                        try {
                            listener.historyNotification(event);
                        } catch (final RuntimeException re) {
                            Debug.log.out("OperationSupport$ContextFilter - error dispatching listener", re); //$NON-NLS-1$
                        }
                    }
                }
            };
            
            if (_operation_history != null) {
                _operation_history.addOperationHistoryListener(_context_filter);
            }
        }
    }
    
    
    public synchronized void removeOperationListener(IOperationHistoryListener listener) {
        IOperationHistoryListener[] oldlisteners = _listeners;
        _listeners = (IOperationHistoryListener[])ArrayUtils.removeFrom(oldlisteners, listener);
        
        // Early out if this was not a listener
        if (_listeners == oldlisteners) {
            return;
        }
        
        assert _context_filter != null;

        // After the last listener goes, the filter is detached and dropped, so the next
        // addOperationListener builds a fresh one.
        if (_listeners.length == 0) {
            if (_operation_history != null) {
                _operation_history.removeOperationHistoryListener(_context_filter);
            }
            
            _context_filter = null;
        }
    }
    
    
    /**
     * Replaces any earlier element context; only operations run or added afterwards get it, and
     * clearHistory flushes the current one.
     */
    public void setRepositoryElementContext(Repository repo, Object element) {
        _element_context = UndoContextFactory.createRepositoryElementContext(element, repo);
    }
    
    
    /**
     * Filter operation events so we only see our own.
     */
    private IOperationHistoryListener _context_filter = null;
    
    /**
     * Our event listeners
     */
    volatile IOperationHistoryListener[] _listeners = new IOperationHistoryListener[0];
    
    /**
     * Undo contexts
     */
    final IUndoContext _ui_undo_context = new UndoContext();
    
    /**
     * Null until setRepositoryElementContext is called, in which case operations get only the UI
     * context.
     */
    private IUndoContext _element_context;
    
    
    /**
     * The workbench operation history, shared with other operation helpers.
     */
    private IOperationHistory _operation_history;
    
    private final IWorkbench _workbench;
}

/*
 * Combines a list of undoable operations into one Eclipse operation, so they execute, redo and
 * undo as a unit. Each of the three methods gives every child one tick of a shared progress
 * monitor. Each stops at the first child whose status is ERROR or CANCEL and returns that status.
 * Otherwise it returns the last child's status, or OK when the list is empty. Undo walks the
 * children in reverse, so later changes are reverted before the ones they build on.
 */
package com.dalvinia.plugin.wpicore.operations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

public class AbstractMultipleOperation
  extends AbstractOperation
{
  public AbstractMultipleOperation(String name, Collection<IUndoableOperation> ops)
  {
    super(name);
    
    // Copies the given collection, so later changes to the caller's collection do not alter this
    // operation; a null collection fails here.
    this._operations = new ArrayList(ops);
  }
  
  public IStatus execute(IProgressMonitor monitor, IAdaptable info)
    throws ExecutionException
  {
    if (monitor == null) {
      monitor = new NullProgressMonitor();
    }
    // One unit of work per child operation, each consumed by its own one-tick SubProgressMonitor.
    monitor.beginTask(getLabel(), this._operations.size());
    IStatus result = Status.OK_STATUS;
    for (IUndoableOperation impl : this._operations)
    {
      result = impl.execute(new SubProgressMonitor(monitor, 1), info);
      // stop at the first operation reporting an error
      if (result.getSeverity() >= 4) {
        return result;
      }
    }
    monitor.done();
    
    return result;
  }
  
  public IStatus redo(IProgressMonitor monitor, IAdaptable info)
    throws ExecutionException
  {
    if (monitor == null) {
      monitor = new NullProgressMonitor();
    }
    monitor.beginTask(getLabel(), this._operations.size());
    IStatus result = Status.OK_STATUS;
    for (IUndoableOperation impl : this._operations)
    {
      result = impl.redo(new SubProgressMonitor(monitor, 1), info);
      // In IStatus, severity 4 and above means ERROR or CANCEL; warnings and infos let the loop go
      // on.
      if (result.getSeverity() >= 4) {
        return result;
      }
    }
    monitor.done();
    
    return result;
  }
  
  public IStatus undo(IProgressMonitor monitor, IAdaptable info)
    throws ExecutionException
  {
    if (monitor == null) {
      monitor = new NullProgressMonitor();
    }
    monitor.beginTask(getLabel(), this._operations.size());
    
    IStatus result = Status.OK_STATUS;
    
    // undo in reverse order of execution
    ArrayList<IUndoableOperation> ops = new ArrayList(this._operations);
    // Reverses a copy, which leaves the stored execution order intact for the next redo.
    Collections.reverse(ops);
    for (IUndoableOperation impl : ops)
    {
      result = impl.undo(new SubProgressMonitor(monitor, 1), info);
      if (result.getSeverity() >= 4) {
        return result;
      }
    }
    monitor.done();
    
    return result;
  }
  
  private final ArrayList<IUndoableOperation> _operations;
}

/*
 * Undoable operation that shuffles the rows of the editor's dataset. execute saves a copy of the
 * values before shuffling. undo first captures the current values and then restores the saved
 * copy, so redo can later put those captured values back. Because canRedo only checks for that
 * capture, redo becomes available only after a first undo. Every step ends any active cell edit
 * before changing the data and refreshes the table afterwards.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/*package*/ class ShuffleDatasetOperation extends AbstractOperation
{
   private final DatasetEditorPane _editor;
   private byte [][][] _old_values;
   private byte [][][] _new_values;

   public ShuffleDatasetOperation(  DatasetEditorPane editor )
   {
      super( TextFactory.getText( "Shuffle" ) );
      _editor = editor;
   }

   public IStatus execute( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException
   {
      _editor.cancelActiveCellEditor();
      // A copy is taken because shuffleRows changes the dataset in place.
      _old_values = _editor._dataset.getCopyOfValues();
      _editor._dataset.shuffleRows();
      _editor._table.refreshValues();
      return Status.OK_STATUS;
   }

   public boolean canRedo( )
   {
      if( _new_values != null )
         return true;
      else
         return false;
   }

   public IStatus redo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException
   {
      changeAndRefresh( _new_values );
      return Status.OK_STATUS;
   }

   private void changeAndRefresh( byte [][][] values )
   {
      _editor.cancelActiveCellEditor();
      _editor._dataset.setValues( values );
      _editor._table.refreshValues();
   }

   public boolean canUndo( )
   {
      if( _old_values != null )
         return true;
      else
         return false;
   }

   public IStatus undo( IProgressMonitor monitor, IAdaptable info ) throws ExecutionException
   {
      // Captures the values in place before the restore, which redo later writes back.
      _new_values = _editor._dataset.peekValues();
      changeAndRefresh( _old_values );
      return Status.OK_STATUS;
   }
}

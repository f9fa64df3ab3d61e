/*
 * Undoable operation that opens the field editor dialog on a set of fields and lets undo and redo
 * restore request data sources. Execute first snapshots the request data source of every distinct
 * transaction owning a field, then shows the dialog. Undo and redo both swap each transaction's
 * current source with the stored one, so they must follow execute, which creates the map.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.view.fields2.FieldEditorDialog;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Custom operation allows dialog service locator to be passed.
 */
public class ChangeDatasourceOperation
    extends AbstractOperation
{
  public ChangeDatasourceOperation( TestcaseEditorPane editor, FieldFacade... fields )
  {
    super( TextFactory.getText( "Change_Datasource" ) );
    _editor = editor;
    _fields = fields;
  }

  public IStatus execute( IProgressMonitor monitor, IAdaptable info )
      throws ExecutionException
  {
    Shell shell = null;
    if( info != null )
    {
      // A shell comes only from the info adapter; without one, the operation returns a warning
      // instead of opening any UI.
      shell = info.getAdapter( Shell.class );
    }
    if( shell == null )
    {
      return new Status( IStatus.WARNING, "com.dalvinia.wpicore",
          "UI access required to open field editor" );
    }

    _undo_map = new HashMap<>();
    for( FieldFacade ff : _fields )
    {
      HttpTransaction txn = FieldFacades.getRequest( ff ).getTransaction();
      // One snapshot per transaction, taken when its first field is seen; for example, three
      // fields spread over two transactions give two entries.
      if( ! _undo_map.containsKey( txn ) )
      {
        _undo_map.put( txn, txn.getRequestDataSource() );
      }
    }

    TestcaseEditorData coredata = _editor.getCoreData();
    FieldEditorDialog dialog = new FieldEditorDialog( shell
                                    , new StructuredSelection( _fields )
                                    , new TestcaseSelection( coredata.testcase, coredata.repository, null )
                                    , ! coredata.repository.isWriteEnabled() );
    dialog.setServiceLocator( _editor.getEditor().getSite() );
    int rc = dialog.open();
    if( rc != Window.OK )
      return new Status( IStatus.CANCEL, "com.dalvinia.wpicore", TextFactory.getText( "Operation_Canceled" ));
    _editor.getUrlViewer().refresh();
    return Status.OK_STATUS;
  }

  public IStatus redo( IProgressMonitor monitor, IAdaptable info )
      throws ExecutionException
  {
    return replaceSources();
  }

  public IStatus undo( IProgressMonitor monitor, IAdaptable info )
      throws ExecutionException
  {
    return replaceSources();
  }

  private IStatus replaceSources()
  {
    // Each entry is swapped: the transaction takes the stored source and the entry keeps the one
    // it replaced, so calling this twice restores the original state. For example, undo puts back
    // source S0 and stores S1, then redo puts S1 back.
    for( Map.Entry<HttpTransaction, RequestDataSource> me : _undo_map.entrySet() )
  {
    HttpTransaction txn = me.getKey();
    RequestDataSource oldsource = txn.getRequestDataSource();
    RequestDataSource replacement = me.getValue();
    txn.setRequestDataSource( replacement );
    me.setValue( oldsource );
  }
    _editor.getUrlViewer().refresh();
    return Status.OK_STATUS;
  }

  private final TestcaseEditorPane _editor;
  private final FieldFacade[] _fields;
  /**
   * Null until execute runs.
   */
  private Map<HttpTransaction, RequestDataSource> _undo_map;
}

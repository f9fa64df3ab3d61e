/*
 * Opens the testcase properties dialog when the URL viewer selection is exactly one HTTPTestCase
 * and the testcase selection is not read-only. The constructor subscribes a post-selection
 * listener that recomputes enablement on each change, and dispose unsubscribes it. On OK, the
 * editor's operation history is cleared and a refresh is scheduled.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.dialogs.TestcasePropertiesDialog;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.util.Utils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * A handler that displays a dialog for the properties of the current selection
 */
class PropertiesHandler
  extends AbstractHandler {

  private final TestcaseEditorPane _editor;

  PropertiesHandler( TestcaseEditorPane editor ) {
    _editor = editor;
    // _listener is declared below but initialised before the constructor body runs, so it is
    // non-null here.
    editor.getUrlViewer().getPostSelectionProvider().addPostSelectionChangedListener( _listener );
  }

  /**
   * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
   */
  @Override
  public Object execute( ExecutionEvent event ) throws ExecutionException {
    // The cast holds when the handler is enabled, because checkEnabled requires an
    // IStructuredSelection.
    final IStructuredSelection selection = (IStructuredSelection)_editor.getUrlViewer().getSelection();
    final Object element = selection.getFirstElement();
    final Shell shell = _editor.getControl().getShell();
    // The dialog edits the displayed testcase; the selected element only has its type checked.
    final HTTPTestCase testcase = _editor.getTestcaseSelection().getDisplayedTestcase();
    if( element instanceof HTTPTestCase ) {
      final Dialog propertiesdialog =
              new TestcasePropertiesDialog( shell, _editor.getCoreData().repository, testcase );
      propertiesdialog.setBlockOnOpen( true );
      int open = propertiesdialog.open();
      if( open == Dialog.OK ) {
        postPropertiesChange( _editor );
      }
    } else {
      // Reached when the first element is not a testcase, including an empty selection, where the
      // element is null.
      throw new ExecutionException( "Unsupported element type: " //$NON-NLS-1$
                                    + Utils.lookupClass( element ) );
    }
    return null;
  }

  public static void postPropertiesChange( TestcaseEditorPane editor ) {
    // Clears the editor's undo and redo history, then queues a refresh.
    editor.getOperationHelper().clearHistory();
    RefreshManager.getInstance().refreshSoon();
  }

  /**
   * @see org.eclipse.core.commands.AbstractHandler#setEnabled(java.lang.Object)
   */
  @Override
  public void setEnabled( Object evaluationContext ) {
    // The evaluation context is ignored; enablement is read from the viewer's current selection.
    setBaseEnabled( checkEnabled() );
  }

  private boolean checkEnabled() {
    return checkEnabled( _editor.getUrlViewer().getSelection() );
  }

  private boolean checkEnabled( ISelection selection ) {
    if( !( selection instanceof IStructuredSelection ) ) {
      return false;
    }
    IStructuredSelection ss = (IStructuredSelection)selection;
    // An empty selection or more than one element disables the handler.
    if( ss.size() != 1 ) {
      return false;
    }
    if( _editor.getTestcaseSelection().isReadOnly() ) {
      return false;
    }
    Object element = ss.getFirstElement();
    return element instanceof HTTPTestCase;
  }

  void updateEnabled( ISelection selection ) {
    setBaseEnabled( checkEnabled( selection ) );
  }

  /**
   * @see org.eclipse.core.commands.AbstractHandler#dispose()
   */
  @Override
  public void dispose() {
    _editor.getUrlViewer().getPostSelectionProvider().removePostSelectionChangedListener( _listener );
    super.dispose();
  }

  /**
   * Keeps enablement in step with the viewer's post-selection events for as long as the handler is
   * registered.
   */
  private final ISelectionChangedListener _listener = new ISelectionChangedListener() {
    @Override
    public void selectionChanged( SelectionChangedEvent event ) {
      updateEnabled( event.getSelection() );
    }
  };
}

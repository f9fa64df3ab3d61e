/*
 * Enables promotion only when every element of a multi-element selection refers to one and the
 * same non-null replay, canPromote accepts it and the repository is write-enabled. updateSelection
 * caches that replay, and run asks for confirmation and then runs a PromoteReplayOperation through
 * the editor's operation helper.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;

import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

class PromoteReplayAction
  extends BaseSelectionListenerAction {

  /**
   * Set by updateSelection and read by run; it is null whenever the last selection found no single
   * replay.
   */
  private HTTPTestCaseReplay _selected_replay;
  private final TestcaseEditorPane _editor;

  public PromoteReplayAction( TestcaseEditorPane editor ) {
    super( TextFactory.getText( "PromoteReplayAction.label" ) );
    _editor = editor;
  }

  @Override
  protected boolean updateSelection( IStructuredSelection selection ) {
    // Cleared first, so a rejected selection never leaves an earlier replay behind.
    _selected_replay = null;
    if( !( selection instanceof IMultipleTestcasesMultipleElementsSelection ) ) {
      return false;
    }
    final IMultipleTestcasesMultipleElementsSelection sel =
            (IMultipleTestcasesMultipleElementsSelection)selection;
    _selected_replay = getReplay( sel );
    if( _selected_replay != null
        && PromoteReplayOperation.canPromote(_selected_replay)
        && _editor.getCoreData().repository.isWriteEnabled()) {
      return true;
    }
    return false;
  }

  @Override
  public void run() {
    boolean proceed =
            MessageDialog.openConfirm( _editor.getControl().getShell(),
                                       TextFactory.getText( "PromoteReplayAction.prompt.title" ),
                                       TextFactory.getText( "PromoteReplayAction.prompt.message" ) );
    if( !proceed ) {
      return;
    }
    _editor
        .getOperationHelper()
        .runOperation( new PromoteReplayOperation( _editor, _selected_replay ) );
  }

  /**
   * Returns null when the selection is empty, when the first element has no replay or when any
   * later element differs; for example, two elements sharing a replay return it, and a third with
   * another replay gives null.
   */
  private static HTTPTestCaseReplay getReplay( IMultipleTestcasesMultipleElementsSelection selection ) {
    Iterator<? extends ISingleTestcaseElementSelection> it = selection.getSelectedElements().iterator();
    if( !it.hasNext() ) {
      return null;
    }
    HTTPTestCaseReplay replay = it.next().getReplay();
    if( replay == null ) {
      return null;
    }
    while( it.hasNext() ) {
      // Identity comparison, so equal but distinct replay objects count as different.
      if( replay != it.next().getReplay() ) {
        return null;
      }
    }
    return replay;
  }
}

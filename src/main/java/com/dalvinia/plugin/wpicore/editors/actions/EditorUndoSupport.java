/*
 * Supplies undo and redo action handlers bound to one OperationHelper's undo context and registers
 * them as global handlers in an editor's action bars. init creates each handler once and copies
 * the standard UNDO and REDO ids onto it. fillActionBars and getActions only use handlers that
 * already exist, so before init they register or return nothing. dispose releases both handlers
 * and the helper and nulls all three fields, so init must not follow dispose, because it reads the
 * helper's undo context.
 */
package com.dalvinia.plugin.wpicore.editors.actions;

import com.dalvinia.plugin.wpicore.editors.OperationHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;

public class EditorUndoSupport implements IEditorActionSupport {
  /**
   * @param undo_operation_helper must be distinct for each EditorUndoSupport
   */
  public EditorUndoSupport(OperationHelper undo_operation_helper) {
    // This object takes ownership of the helper: dispose disposes it, which is why each instance
    // needs its own.
    _undo_operation_helper = undo_operation_helper;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void fillActionBars(IActionBars actions) {
    if (_undo_action != null) {
      actions.setGlobalActionHandler(_undo_action.getId(), _undo_action);
    }
    if (_redo_action != null) {
      actions.setGlobalActionHandler(_redo_action.getId(), _redo_action);
    }
  }

  public UndoActionHandler getUndoAction() {
    return _undo_action;
  }

  public RedoActionHandler getRedoAction() {
    return _redo_action;
  }

  @Override
  public void init(IWorkbenchPartSite site) {
    // The null checks keep the first handlers when init is called again instead of creating
    // duplicates.
    if (_undo_action == null) {
      _undo_action = new UndoActionHandler(site, _undo_operation_helper.getUndoContext());
      Actions.copyIdsToAction(ActionFactory.UNDO, _undo_action);
    }
    if (_redo_action == null) {
      _redo_action = new RedoActionHandler(site, _undo_operation_helper.getUndoContext());
      Actions.copyIdsToAction(ActionFactory.REDO, _redo_action);
    }
  }

  @Override
  public void dispose() {
    if (_undo_action != null) {
      _undo_action.dispose();
      _undo_action = null;
    }
    if (_redo_action != null) {
      _redo_action.dispose();
      _redo_action = null;
    }
    if (_undo_operation_helper != null) {
      _undo_operation_helper.dispose();
      _undo_operation_helper = null;
    }
  }

  public OperationHelper getOperationHelper() {
    return _undo_operation_helper;
  }

  /**
   * @return the undo and redo actions that exist, e.g. for a context menu
   */
  public List<IAction> getActions() {
    // Capacity two covers the undo and redo handlers; a missing one is left out, so the list may
    // hold zero, one or two actions.
    List<IAction> actions = new ArrayList<IAction>(2);

    IAction undo = getUndoAction();
    if (undo != null) actions.add(undo);

    IAction redo = getRedoAction();
    if (redo != null) actions.add(redo);

    return actions;
  }


  private OperationHelper _undo_operation_helper;
  private UndoActionHandler _undo_action;
  private RedoActionHandler _redo_action;
}

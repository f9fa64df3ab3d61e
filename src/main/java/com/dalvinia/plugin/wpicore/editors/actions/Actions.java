/*
 * Copies the factory's id and command id onto an action, so it stands in for that standard
 * workbench action.
 */
package com.dalvinia.plugin.wpicore.editors.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.actions.ActionFactory;

public class Actions {
  public static void copyIdsToAction(ActionFactory factory, IAction action) {
    action.setId(factory.getId());
    action.setActionDefinitionId(factory.getCommandId());
  }
}

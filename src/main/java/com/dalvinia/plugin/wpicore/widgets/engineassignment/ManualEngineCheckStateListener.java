/*
 * Turns JFace checkbox events into model updates. For a SingleEngineAssignmentSelection element it
 * stores the new check state in the model and then notifies the listener; any other element type
 * is ignored. Updating the model first means the listener already sees the new state. Both
 * collaborators are required non-null at construction.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;

class ManualEngineCheckStateListener implements ICheckStateListener
{
 public ManualEngineCheckStateListener(IManualEngineSelectionModel model, EngineSelectionListener listener)
 {
  Assert.isNotNull(model);
  _model = model;
  Assert.isNotNull(listener);
  _listener = listener;
 }


 @Override
 public void checkStateChanged(CheckStateChangedEvent event)
 {
  final Object element = event.getElement();
  if(element instanceof SingleEngineAssignmentSelection)
  {
   final SingleEngineAssignmentSelection assignment = (SingleEngineAssignmentSelection)element;
   _model.updateEngineCheckState(assignment, event.getChecked());
   _listener.engineSelectionChanged();
  }
 }

 private final IManualEngineSelectionModel _model;
 private final EngineSelectionListener _listener;

}

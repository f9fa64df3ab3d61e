/*
 * Abstract base for engine selection widgets. Subclasses report and set the selected count, supply
 * the control, and write the selection into a configuration builder. The base keeps one dispatcher
 * per viewer: listeners are added to it, and fireEngineSelectionsChanged notifies all of them.
 * Default validation fails only when zero engines are selected.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;

import org.eclipse.swt.widgets.Control;

public abstract class EngineSelectionViewer
{
 public enum ValidationResult
 {
  NO_ENGINES,
  VALID,
 }

 public EngineSelectionViewer()
 {
  // Anonymous subclasses have an empty simple name, so their dispatcher keeps its default name.
  String name = this.getClass().getSimpleName();
  if(name.length()>0)
   _dispatcher.setName(name + " listeners"); //$NON-NLS-1$
 }

 public abstract int countSelectedEngines();

 /**
  * If there are enough engines, they will be checked. Otherwise, as many as possible will be checked. Returns the remainder.
  */
 public abstract int setSelectionCount(int remaining);

 public void addAssignmentListener(EngineSelectionListener listener)
 {
  _dispatcher.addListener(listener);
 }

 public void removeAssignmentListener(EngineSelectionListener listener)
 {
  _dispatcher.removeListener(listener);
 }

 /**
  * Exposes the dispatcher as a plain listener, so a subclass can hand it to inner sources and
  * chain their events to its own listeners.
  */
 protected EngineSelectionListener getEngineCountDispatcher()
 {
  return _dispatcher;
 }

 protected void fireEngineSelectionsChanged()
 {
  _dispatcher.engineSelectionChanged();
 }

 public ValidationResult validate()
 {
  if(countSelectedEngines()==0)
   return ValidationResult.NO_ENGINES;
  return ValidationResult.VALID;
 }

 public abstract Control getControl();

 public abstract void setReadOnly(boolean readonly);

 public abstract boolean showGetMoreEnginesHint();

 public abstract void configure(EngineAssignmentConfigurationBuilder builder);

 private final EngineCountListenerDispatcher _dispatcher = new EngineCountListenerDispatcher();

 /**
  * Upper bound used as the initial maximum of the total-count spinner.
  */
 public static final int MAX_PRACTICAL_ENGINES = 9999;

}

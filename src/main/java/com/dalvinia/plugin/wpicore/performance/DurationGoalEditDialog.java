/*
 * Modal dialog that lets the user pick one duration goal for a set of targets, using a
 * DurationGoalSelector prefilled from those targets' current goals. OK starts disabled and is then
 * switched on or off at every selector change, according to whether the selection is valid.
 * Pressing OK captures the chosen goal before the dialog closes, so callers can read it afterwards
 * through getSelectedGoal.
 */
package com.dalvinia.plugin.wpicore.performance;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.DurationGoalProvider;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.Collection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DurationGoalEditDialog<T, G extends DurationGoal>
  extends WpiTitleAreaDialog
{
  public DurationGoalEditDialog(Shell shell, DurationGoalProvider<T, G> provider, ITestcase testcase, Collection<T> targets)
  {
    super(shell, "c.w.p.w.p.PerformanceGoalEditDialog");
    
    this._goal_provider = provider;
    
    this._testcase = testcase;
    this._targets = targets;
    int targetcount = targets.size();
    // The message gets the target count and the singular type label for exactly one target; for
    // any other count, zero included, it gets the plural label.
    setDefaultMessage(TextFactory.getText("DurationGoalEditDialog.message", new Object[] { Integer.valueOf(targetcount), targetcount == 1 ? provider.getTargetTypeLabel() : provider.getTargetTypeLabelPlural() }));
    
    setHelpAvailable(true);
  }
  
  protected Control createDialogAreaControl(Composite parent)
  {
    this._goal_selector = new DurationGoalSelector(parent, this._goal_provider);
    
    this._goal_selector.setSelection(this._testcase, this._targets);
    this._goal_selector.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // Re-evaluated on every radio or duration change, so OK tracks the current validity.
        DurationGoalEditDialog.this.setOkEnabled(DurationGoalEditDialog.this._goal_selector.hasValidSelection());
      }
    });
    return this._goal_selector.getControl();
  }
  
  protected void setInitialButtonState()
  {
    // OK stays off until the first selector event, even when the prefilled selection is already
    // valid.
    setOkEnabled(false);
  }
  
  protected void okPressed()
  {
    // Read before super.okPressed, which closes the dialog and disposes the selector's widgets.
    this._selected_goal = this._goal_selector.getSelection();
    
    UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_EDIT_GOALS);
    
    super.okPressed();
  }
  
  /**
   * Null if OK was never pressed, and also when the user chose the default goal, because the
   * selector reports that choice as null.
   */
  public G getSelectedGoal()
  {
    return this._selected_goal;
  }
  
  private final ITestcase _testcase;
  private final DurationGoalProvider<T, G> _goal_provider;
  private final Collection<T> _targets;
  DurationGoalSelector<T, G> _goal_selector;
  private G _selected_goal;
}

/*
 * Dialog that wraps a FailureRateGoalEditor to edit one failure-rate goal. The editor is loaded
 * with the given goal, and on OK that goal is replaced by the editor's result, which is null when
 * the goal checkbox is off.
 */
package com.dalvinia.plugin.wpicore.performance;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FailureRateGoalEditDialog
  extends WpiTitleAreaDialog
{
  public FailureRateGoalEditDialog(Shell shell, FailureRateGoal goal, String title)
  {
    super(shell, "c.w.p.w.p.FailureRateGoalEditDialog");
    this._goal = goal;
    
    setDefaultMessage(TextFactory.getText("FailureRateGoalEditDialog.message", new Object[] { title }));
    
    setHelpAvailable(true);
  }
  
  protected Control createDialogAreaControl(Composite parent)
  {
    this._goal_editor = new FailureRateGoalEditor(parent, TextFactory.getText("Failure_Rate_Goal"), TextFactory.getText("Enabled"));
    
    this._goal_editor.setFailureRateGoal(this._goal);
    return this._goal_editor.getControl();
  }
  
  protected void okPressed()
  {
    this._canceled = false;
    // After a cancel, getGoal still returns the goal passed to the constructor, so callers should
    // check isCanceled.
    this._goal = this._goal_editor.getFailureRateGoal();
    
    super.okPressed();
  }
  
  public FailureRateGoal getGoal()
  {
    return this._goal;
  }
  

  public boolean isCanceled()
  {
    return this._canceled;
  }
  
  private FailureRateGoal _goal = null;
  /**
   * Set to false only in okPressed; closing the dialog any other way leaves it true.
   */
  private boolean _canceled = true;
  private FailureRateGoalEditor _goal_editor;
}

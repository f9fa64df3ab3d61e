/*
 * Edits an optional failure-rate goal with an enabling checkbox and a percentage spinner in a
 * two-column grid. The spinner holds an integer in hundredths of a percent, so 0 to 10000 means
 * 0.00 % to 100.00 %. Goals store the rate as a proportion and are converted by multiplying by the
 * spinner maximum or dividing by it. The spinner starts from a system default, or else from the
 * last rate entered in any editor.
 */
package com.dalvinia.plugin.wpicore.performance;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class FailureRateGoalEditor
{
  public FailureRateGoalEditor(Composite parent, String title, String enablemessage)
  {
    this._body = createBody(parent, title);
    this._body.setLayout(new GridLayout(2, false));
    
    this._enabled = new Button(this._body, SWT.CHECK);
    this._enabled.setText(enablemessage);
    this._enabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
    
    this._rate_selector = new Spinner(this._body, SWT.BORDER);
    
    float pct_failures = SystemProperties.getInstance().getDefaultPageFailureRateGoal();
    // A negative system default means no goal is preset, so the checkbox starts unchecked.
    this._enabled.setSelection(pct_failures >= 0.0F);
    // no default configured: fall back to the last entered rate (a proportion) as a percentage
    if (pct_failures < 0.0F)
    {
      pct_failures = FailureRateGoal.LAST_ENTERED;
      if (pct_failures < 0.0F) {
        // When no rate was entered before either, 0.1 % is used, which gives spinner value 10.
        pct_failures = 0.1F;
      } else {
        pct_failures *= 100.0F;
      }
    }
    int decimaldigits = DEFAULT_DECIMAL_DIGITS;
    
    int one_pct = quickPow(10, decimaldigits);
    int maxrate = one_pct * 100;
    // With 2 digits, one_pct is 100 and the range is 0..10000; one step is 10 (0.1 %) and one page
    // is 100 (1 %). For example, a 5 % start gives Math.round(5 * 100) = 500.
    this._rate_selector.setValues(Math.round(pct_failures * one_pct), 0, maxrate, decimaldigits, one_pct / 10, one_pct);
    GridData ratelayout = new GridData(SWT.FILL, SWT.CENTER, false, false);
    ratelayout.horizontalIndent = 5;
    this._rate_selector.setLayoutData(ratelayout);
    
    this._rate_label = new Label(this._body, SWT.NONE);
    this._rate_label.setText(TextFactory.getText("%_failure_rate"));
    this._rate_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
    
    this._enabled.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        FailureRateGoalEditor.this.updateEditableState();
      }
    });
    updateEditableState();
  }
  
  public void setFailureRateGoal(FailureRateGoal goal)
  {
    this._enabled.setSelection(goal != null);
    // Button.setSelection fires no selection event, so the enabled state is refreshed explicitly.
    updateEditableState();
    if (goal == null) {
      return;
    }
    // A proportion of 0.05 times the maximum 10000 gives 500, which the spinner shows as 5.00.
    this._rate_selector.setSelection(Math.round(goal.getMaxRate() * this._rate_selector.getMaximum()));
  }
  
  public FailureRateGoal getFailureRateGoal()
  {
    if (!this._enabled.getSelection()) {
      return null;
    }
    float prop = (float)this._rate_selector.getSelection() / this._rate_selector.getMaximum();
    // Stored in a static field shared by all editors, so the next editor created without a system
    // default starts from this rate.
    FailureRateGoal.LAST_ENTERED = prop;
    return new FailureRateGoal(prop);
  }
  
  public Control getControl()
  {
    return this._body;
  }
  
  void updateEditableState()
  {
    boolean editable = this._enabled.getSelection();
    
    this._rate_selector.setEnabled(editable);
    this._rate_label.setEnabled(editable);
  }
  
  private static Composite createBody(Composite parent, String title)
  {
    if (title == null) {
      // Without a title the body is a plain composite; with one it is a titled group.
      return new Composite(parent, SWT.NONE);
    }
    Group group = new Group(parent, SWT.NONE);
    group.setText(title);
    return group;
  }
  
  private static int quickPow(int x, int exp)
  {
    if (exp < 0) {
      throw new IllegalArgumentException(Integer.toString(exp));
    }
    int pow = 1;
    // Repeated multiplication: exp 0 gives 1, and results beyond int range wrap as Java int
    // arithmetic does.
    while (exp-- > 0) {
      pow *= x;
    }
    return pow;
  }
  
  private final Composite _body;
  private final Button _enabled;
  private final Spinner _rate_selector;
  private final Label _rate_label;
  private static final int DEFAULT_DECIMAL_DIGITS = 2;
}

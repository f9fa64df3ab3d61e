/*
 * Builds three radio buttons (default goal, no goal, custom goal) and a duration field for the
 * custom value, and maps between them and a provider's goal objects. setSelection reads the
 * current goals of a set of elements to pick the radio, prefill the field and label the default
 * choice. getSelection turns the radio state back into a goal, with null standing for the default.
 * hasValidSelection and addSelectionListener let a host, such as an edit dialog, react to every
 * change.
 */
package com.dalvinia.plugin.wpicore.performance;

import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.DurationGoalProvider;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.swt.events.ControlEnableSynchronizer;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.Duration;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public class DurationGoalSelector<T, G extends DurationGoal>
{
  public DurationGoalSelector(Composite parent, DurationGoalProvider<T, G> provider)
  {
    this._goal_provider = provider;
    
    this._control = new Composite(parent, SWT.NONE);
    this._control.setLayout(new GridLayout());
    
    GridDataFactory gdf = GridDataFactory.swtDefaults();
    
    this._use_default = new Button(this._control, SWT.RADIO);
    this._use_default.setText(TextFactory.getText("PerformanceGoalSelector.use_default_goal"));
    gdf.applyTo(this._use_default);
    
    this._use_none = new Button(this._control, SWT.RADIO);
    this._use_none.setText(TextFactory.getText("No_goal"));
    gdf.applyTo(this._use_none);
    
    this._use_custom = new Button(this._control, SWT.RADIO);
    this._use_custom.setText(TextFactory.getText("PerformanceGoalSelector.custom_goal"));
    gdf.applyTo(this._use_custom);
    
    this._custom_goal = new DurationWidget(this._control, SWT.NONE);
    this._custom_goal.setMinimumScalarValue(1);
    // The field starts at four seconds; setSelection replaces that only when it finds a custom or
    // default goal with a real duration.
    this._custom_goal.setSelection(INITIAL_GOAL_DURATION);
    gdf.indent(25, 0).applyTo(this._custom_goal);
    ControlEnableSynchronizer.synchronize(this._use_custom, this._custom_goal, false);
    
    PlatformUI.getWorkbench().getHelpSystem().setHelp(this._control, "com.dalvinia.analyzer.help.performance_goal");
  }
  
  public void setSelection(ITestcase testcase, Collection<T> elements)
  {
    boolean hasdefault = false;boolean hasnone = false;
    
    Set<DurationGoal> custom_goals = new HashSet();
    for (T element : elements)
    {
      // A null custom goal means the element follows the default; a no-op goal means it explicitly
      // has no goal.
      DurationGoal goal = this._goal_provider.getCustomGoal(element);
      if (goal == null)
      {
        hasdefault = true;
      }
      else if (goal.isNoOp())
      {
        hasnone = true;
      }
      else
      {
        custom_goals.add(goal);
      }
    }
    boolean hascustom = !custom_goals.isEmpty();
    // The XOR is false when an even number of kinds was found: none, when elements is empty, or
    // two, for example some elements on the default and some with no goal. Such empty or mixed
    // sets show the default radio.
    if (!(hasnone ^ hasdefault ^ hascustom)) {
      hasnone = false;
      hasdefault = true;
      hascustom = false;
    }
    this._use_none.setSelection(hasnone);
    this._use_default.setSelection(hasdefault);
    
    this._use_custom.setSelection(hascustom);
    this._custom_goal.setEnabled(hascustom);
    
    // Stored even when null; the default label gets a bracketed suffix only when a default exists,
    // holding either the no-goal text or its maximum duration.
    this._default_goal = this._goal_provider.getDefaultGoal(testcase);
    String default_label = TextFactory.getText("PerformanceGoalSelector.use_default_goal");
    if (this._default_goal != null)
    {
      String goal;
      if (this._default_goal.isNoOp()) {
        goal = TextFactory.getText("No_goal");
      } else {
        goal = DateUtil.toDurationString(this._default_goal.getMaxDuration(), 2);
      }
      default_label = default_label + " (" + goal + ")";
    }
    this._use_default.setText(default_label);
    
    DurationGoal custom_goal = null;
    if (custom_goals.isEmpty()) {
      custom_goal = this._default_goal;
    } else {
      // With several distinct custom goals, the one that prefills the field depends on HashSet
      // iteration order, not on element order.
      custom_goal = CollectionUtils.first(custom_goals);
    }
    if ((custom_goal != null) && (!custom_goal.isNoOp())) {
      // getMaxDuration is read as milliseconds here; a null or no-op goal leaves the field's
      // earlier value in place.
      this._custom_goal.setSelection(Duration.millisecondsToDuration(custom_goal.getMaxDuration()));
    }
  }
  
  public Control getControl()
  {
    return this._control;
  }
  
  public G getSelection()
  {
    if (this._use_default.getSelection()) {
      // Null means "use the default goal", so callers must not treat null as no selection.
      return null;
    }
    if (this._use_none.getSelection()) {
      return this._goal_provider.createNoDurationGoal();
    }
    if (this._use_custom.getSelection()) {
      // The duration is passed as whole milliseconds narrowed to int.
      return this._goal_provider.createDurationGoal((int)this._custom_goal.getSelection().toMilliSeconds());
    }
    // Reached only when no radio is checked; callers should call hasValidSelection first.
    throw new IllegalStateException("no valid selection");
  }
  
  public boolean hasValidSelection()
  {
    boolean oncustom = this._use_custom.getSelection();
    // The custom choice counts as invalid while the duration field yields no duration.
    if ((oncustom) && (this._custom_goal.getSelection() == null)) {
      return false;
    }
    // True when an odd number of radios is checked, which for user clicks within one radio group
    // means exactly one.
    return this._use_default.getSelection() ^ this._use_none.getSelection() ^ oncustom;
  }
  
  public void addSelectionListener(SelectionListener listener)
  {
    this._use_default.addSelectionListener(listener);
    this._use_none.addSelectionListener(listener);
    this._use_custom.addSelectionListener(listener);
    // The duration field also notifies, so edits to the custom value re-validate the host.
    this._custom_goal.addSelectionListener(listener);
  }
  
  public void setEnabled(boolean enabled)
  {
    this._use_default.setEnabled(enabled);
    this._use_custom.setEnabled(enabled);
    this._use_none.setEnabled(enabled);
    // Enables the duration field along with the buttons, whichever radio is checked.
    this._custom_goal.setEnabled(enabled);
  }
  
  private final Button _use_default;
  private final Button _use_none;
  private final Button _use_custom;
  private final DurationWidget _custom_goal;
  private final Composite _control;
  private final DurationGoalProvider<T, G> _goal_provider;
  private G _default_goal;
  private static final Duration INITIAL_GOAL_DURATION = new Duration(4L, Duration.Unit.SECONDS);
}

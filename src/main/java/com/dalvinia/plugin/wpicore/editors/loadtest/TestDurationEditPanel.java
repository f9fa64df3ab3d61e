/*
 * SWT group that lets the user run a load test either for a fixed duration or to completion, and
 * hands back the matching TestDurationConfiguration. setSelection loads a configuration and keeps
 * a default of the other kind, so toggling the checkbox does not lose the chosen mode's object.
 * getConfiguration returns whichever the checkbox selects, first copying the widget's duration
 * into the fixed one. The panel listens to its own duration widget and checkbox, caps durations at
 * HOURS_9999 and reports each change to the EditPanelUser. setSelection must run before
 * getConfiguration or durationChanged, which use the stored configurations.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.FixedDurationConfiguration;
import com.webperfcenter.trainer.model.RunToCompletionConfiguration;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.TestDurationConfiguration;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.util.Duration;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Implements SelectionListener itself, so one handler serves both the duration widget and the
 * checkbox.
 */
public class TestDurationEditPanel extends Group implements SelectionListener
{
	private EditPanelUser _user;
	public static final String ID = "TestDurationEditPanel"; //$NON-NLS-1$
	private DurationWidget _duration_selector;
	private FixedDurationConfiguration _fixed_config;
	private RunToCompletionConfiguration _runto_config;
	private Button _completion_button;
	
	public TestDurationEditPanel(Composite parent, EditPanelUser user)
	{
		super(parent, SWT.NONE);
		_user = user;
		
		// Three columns: the label takes one, the duration widget two, and the checkbox spans all
		// three on its own row.
		setLayout(new GridLayout(3, false));
		setText(TextFactory.getText("TestDurationEditPanel.title")); //$NON-NLS-1$
		
		// add a Label
		Label duration_label = new Label(this, SWT.NONE);
		duration_label.setText(TextFactory.getText("TestDurationEditPanel.run_for")+" "); //$NON-NLS-1$ //$NON-NLS-2$
		duration_label.setToolTipText(TextFactory.getText("TestDurationEditPanel.run_for.tooltip")); //$NON-NLS-1$
		duration_label.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
		
		// add a fancy DurationWidget
		_duration_selector = new DurationWidget(this, SWT.NONE, true, EnumSet.of(Duration.Unit.MINUTES, Duration.Unit.HOURS));
		// The number of digits allowed in the scalar comes from system properties.
		_duration_selector.setMaxScalarByDigits(SystemProperties.getInstance().getMaxTestPlanDurationDigits());
		_duration_selector.setToolTipText(TextFactory.getText("TestDurationEditPanel.duration_tooltip"));
		_duration_selector.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));
		// A minimum of 1 stops a zero scalar from being entered in the widget.
		_duration_selector.setMinimumScalarValue(1);
		
		// add "run until complete" checkbox
		_completion_button = new Button(this, SWT.CHECK);
		_completion_button.setText(TextFactory.getText("TestDurationEditPanel.completion")); //$NON-NLS-1$
		_completion_button.setToolTipText(TextFactory.getText("TestDurationEditPanel.completion.tooltip")); //$NON-NLS-1$
		_completion_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 3, 1));

		_duration_selector.setFocus();
		layout();

		// Listeners are added last, so the setup above raises no events to _user.
		_duration_selector.addSelectionListener(this);
		_completion_button.addSelectionListener(this);
	}
	
	public void setInflightStatus(long milliseconds, long extant_users)
	{
		// For example, 5000 ms still in flight disables the checkbox; both values zero or negative
		// enable it.
		_completion_button.setEnabled(milliseconds <= 0 && extant_users <= 0); // the button is only usable while nothing is in flight
		_duration_selector.setInflightDuration(Duration.millisecondsToDuration(milliseconds));
	}
	
	public void setSelection(TestDurationConfiguration config, long hint_milliseconds)
	{
		// With no configuration, a fixed run of hint_milliseconds is assumed.
		if(config == null)
			config = new FixedDurationConfiguration(Duration.millisecondsToDuration(hint_milliseconds));

		if(config instanceof FixedDurationConfiguration)
		{
			_fixed_config = (FixedDurationConfiguration)config;
			_runto_config = new RunToCompletionConfiguration(); // default: hold onto this incase the user moves back to it
			_completion_button.setSelection(false);
		}
		else
		{
			// Any non-fixed configuration is cast to run-to-completion, so another subclass here
			// would throw ClassCastException.
			_runto_config = (RunToCompletionConfiguration)config;
			_fixed_config = new FixedDurationConfiguration(Duration.millisecondsToDuration(hint_milliseconds)); // default: hold on to this incase the user moves to this mode
			_completion_button.setSelection(true);
		}
		
		// The widget always shows the fixed duration, even when run-to-completion is selected.
		Duration dur = _fixed_config.getEstimatedDuration(null);
		// the estimated duration may be null; fall back to the default run configuration in that case
		if(dur == null)
		{
			_fixed_config.setDefaultRunConfiguration();
			dur = _fixed_config.getEstimatedDuration(null);
		}

		_duration_selector.setSelection(dur);
	}
	
	/**
	 * SWT rejects subclasses of Group unless checkSubclass is overridden; the empty body lets this
	 * class extend it.
	 */
	protected void checkSubclass()
	{	// intentionally suppress the check here
	}
	
	public TestDurationConfiguration getConfiguration()
	{
		// Returns the stored objects themselves, so later edits in this panel also change what the
		// caller holds.
		if(_completion_button.getSelection() == false)
		{
			Duration duration = _duration_selector.getSelection();
			if(duration != null)
				_fixed_config.setRunDuration(duration);
			else
				_fixed_config.setRunDuration(0); // set the run time to zero, for a known-zero case
			return _fixed_config;
		}
		else
			return _runto_config;
	}
	
	public void durationChanged()
	{
		Duration d = _duration_selector.getSelection();
		if(d != null)
		{
			// Durations above HOURS_9999 are cut down, and the widget is rewritten only when min
			// returned a different object than d.
			Duration d_ = Duration.min(d, Duration.HOURS_9999);
			if (d != d_)
				_duration_selector.setSelection(d_);
			_fixed_config.setRunDuration(d_);
		}
		// The user is notified even when the widget holds no valid duration.
		_user.handleEvent(EditPanelUser.EventSource.DURATION_SCALAR);
	}
	
	public Duration getTestDuration()
	{
		// May be null, a case that getConfiguration and durationChanged both handle.
		return _duration_selector.getSelection();
	}
	
	/**
	 * Empty: the panel does not change its widgets when modifiability changes.
	 */
	public void updateModifyItems(boolean modifiable)
	{
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		if(e.widget == _completion_button)
		{	// the duration type changed
			// A checkbox toggle only reports DURATION_TYPE; both stored configurations are left as
			// they are.
			_user.handleEvent(EditPanelUser.EventSource.DURATION_TYPE);
		}
		else
		{
			// The duration widget is the other widget registered here, so its events go through
			// the clamping path.
			durationChanged();
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{	// not used
	}
}

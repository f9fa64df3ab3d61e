/*
 * Edits a stepped load ramp (initial users, users or percent added per step, hold and ramp
 * durations, and an optional user cap) and converts it to and from a LegacyTestPlan. The
 * constructor fixes linear or exponential mode before createControl builds the widgets through
 * createContents, using selector helpers from AbstractRampEditor. createTestPlan reads the widgets
 * into a new plan. importTestPlan does the reverse, then lays out the control and stores the
 * imported values.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.trainer.model.testplan.factories.LegacyTestPlan;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.util.Duration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Spinner;

public class SteppedRampEditor extends AbstractRampEditor
{
	private Spinner _users_per_ramp;
	private Spinner _initial_users;
	private DurationWidget _hold_duration;
	private DurationWidget _ramp_duration;
	private OptionalSpinner _max_users;
	/**
	 * Must be set before createControl, because createContents reads it to choose the label and
	 * key of the step selector.
	 */
	private final boolean _is_exponential;
	
	public SteppedRampEditor(Composite parent, boolean is_exponential, EditPanelUser user)
	{
		super(user);
		_is_exponential = is_exponential;
		
		// Runs createContents, so every widget field is null until this call returns.
		createControl(parent);
	}

	@Override
	protected void createContents(Composite parent)
	{
		Group virtual_users = new Group(parent, SWT.NONE);
		virtual_users.setText(TextFactory.getText("SteppedRampEditor.virtual_users")); //$NON-NLS-1$
		virtual_users.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		virtual_users.setLayout(new GridLayout(2, false));
		
		Group duration = new Group(parent, SWT.NONE);
		duration.setText(TextFactory.getText("SteppedRampEditor.duration")); //$NON-NLS-1$
		duration.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		duration.setLayout(new GridLayout(2, false));
		
		_initial_users = addUserCountSelector(virtual_users, TextFactory.getText("SteppedRampEditor.initial_users"), "constant_users", 10L); //$NON-NLS-1$ //$NON-NLS-2$
		
		// One field serves both modes, so its value is a percentage in exponential mode and a user
		// count otherwise.
		if(_is_exponential)
			_users_per_ramp = addUserCountSelector(virtual_users, TextFactory.getText("SteppedRampEditor.percent_increase"), "exponential_users", 10L); //$NON-NLS-1$ //$NON-NLS-2$
		else
			_users_per_ramp = addUserCountSelector(virtual_users, TextFactory.getText("SteppedRampEditor.users_per_ramp"), "ramp_users", 5L); //$NON-NLS-1$ //$NON-NLS-2$
		
		_hold_duration = addDurationSelector(duration, TextFactory.getText("SteppedRampEditor.hold_duration"), "hold_duration", 60000L); //$NON-NLS-1$ //$NON-NLS-2$
		_ramp_duration = addDurationSelector(duration, TextFactory.getText("SteppedRampEditor.ramp_duration"), "ramp_duration", 60000L); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Added to the virtual users group after the step selector, so it sits below it even
		// though the duration group was filled in between.
		_max_users = addOptionalUserCountSelector(virtual_users, TextFactory.getText("SteppedRampEditor.no_maximum"), TextFactory.getText("SteppedRampEditor.max_users"), "max_users", 100L); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	@Override
	public ISteppedTestPlanFactory createTestPlan(long loadtest_milliseconds)
	{
		LegacyTestPlan result = new LegacyTestPlan();
		result.setLoadtestMilliseconds(loadtest_milliseconds);
		// Durations go into the plan as milliseconds; a one-minute hold becomes 60000.
		result.setRampMilliseconds(_ramp_duration.getSelection().toMilliSeconds());
		result.setHoldMilliseconds(_hold_duration.getSelection().toMilliSeconds());
		result.setInitialVUs(_initial_users.getSelection());
		if(_is_exponential)
		{
			result.setRampVUs(1); // this is a fixed amount for these modes
			// In exponential mode the spinner's percentage goes to ExponentialVUs while RampVUs
			// stays pinned to 1.
			result.setExponentialVUs(_users_per_ramp.getSelection());
		}
		else
			result.setRampVUs(_users_per_ramp.getSelection());
		// Whatever the optional spinner reports for its current state is passed straight to the
		// plan.
		result.setMaximumVUs(_max_users.getSelection());
		return result;
	}

	@Override
	public boolean importTestPlan(ISteppedTestPlanFactory factory)
	{
		// Other factory types return false with the widgets left untouched.
		if((factory instanceof LegacyTestPlan) == false)
			return false;
		LegacyTestPlan legacy = (LegacyTestPlan)factory;
		// A linear editor refuses any plan with a positive exponential step, which it has no field
		// to show; an exponential editor accepts either kind and shows the exponential value, zero
		// for a linear plan.
		if(_is_exponential == false && legacy.getExponentialVUs() > 0)
			return false;

		// The cast keeps only the low 32 bits, so the plan's user counts must fit in an int to be
		// shown as stored.
		_initial_users.setSelection((int) legacy.getInitialVUs());
		_hold_duration.setSelection(Duration.millisecondsToDuration(legacy.getHoldMilliseconds()));
		_ramp_duration.setSelection(Duration.millisecondsToDuration(legacy.getRampMilliseconds()));
		if(_is_exponential)
			_users_per_ramp.setSelection((int) legacy.getExponentialVUs());
		else
			_users_per_ramp.setSelection((int) legacy.getRampVUs());
		_max_users.setSelection((int) legacy.getMaximumVUs());
		((Composite)getControl()).layout();
		// store runs only after every widget holds its imported value and the control has been
		// laid out again.
		store();
		return true;
	}
}

/*
 * Edits a constant-load plan made of a user count and a ramp duration. It is written as a
 * LegacyTestPlan whose initial and maximum VUs are both that count. importTestPlan accepts only
 * plans that never ramp above their initial count, copies them into the widgets and stores them
 * under their keys.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.trainer.model.testplan.factories.LegacyTestPlan;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationWidget;
import com.dalvinia.util.Duration;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;

public class ConstantRampEditor extends AbstractRampEditor
{
	public ConstantRampEditor(Composite parent, EditPanelUser user)
	{
		super(parent, user);
	}
	
	@Override
	protected void createContents(Composite parent)
	{
		// The defaults are 25 users and 60000 ms, one minute of ramp.
		_vus = addUserCountSelector(parent, TextFactory.getText("ConstantRampEditor.users"), "constant_users", 25);
		_duration = addDurationSelector(parent, TextFactory.getText("ConstantRampEditor.ramp_duration"), "ramp_duration", 60000);
	}
	
	@Override
	public ISteppedTestPlanFactory createTestPlan(long loadtest_milliseconds)
	{
		LegacyTestPlan result = new LegacyTestPlan();
		result.setLoadtestMilliseconds(loadtest_milliseconds);
		result.setRampMilliseconds(_duration.getSelection().toMilliSeconds());
		result.setInitialVUs(_vus.getSelection());
		result.setMaximumVUs(_vus.getSelection());
		return result;
	}
	
	@Override
	public boolean importTestPlan(ISteppedTestPlanFactory plan)
	{
		if (! (plan instanceof LegacyTestPlan))
			return false;

		LegacyTestPlan legacy = (LegacyTestPlan)plan;
		// A plan with ramp VUs is refused when its maximum exceeds the initial count or is unset
		// (<= 0). For example, initial 50, ramp 10, max 50 is accepted, while max 80 is refused.
		if (legacy.getRampVUs() != 0)
			if ((legacy.getMaximumVUs() > legacy.getInitialVUs()) || (legacy.getMaximumVUs() <= 0))
				return false;

		// When a maximum is set, the smaller of initial and maximum is shown, so initial 50 with
		// max 30 shows 30.
		if (legacy.getMaximumVUs() > 0)
			_vus.setSelection((int)Math.min(legacy.getInitialVUs(), legacy.getMaximumVUs()));
		else
			_vus.setSelection((int)legacy.getInitialVUs());

		_duration.setSelection(Duration.millisecondsToDuration(legacy.getRampMilliseconds()));
		// Persists the imported values so that a later load() keeps them.
		store();
		return true;
	}

	private Spinner _vus;
	private DurationWidget _duration;
}

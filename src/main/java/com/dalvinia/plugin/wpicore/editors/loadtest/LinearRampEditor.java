/*
 * Edits a plan that adds a fixed number of users each minute. It is expressed as a LegacyTestPlan
 * with a one-minute ramp step, where initial and ramp VUs both equal the chosen rate and no
 * maximum is set. importTestPlan accepts only plans of exactly that shape and converts their rate
 * back to users per minute.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.trainer.model.testplan.factories.LegacyTestPlan;
import com.webperfcenter.util.TextFactory;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;

public class LinearRampEditor extends AbstractRampEditor
{
	public LinearRampEditor(Composite parent, EditPanelUser user)
	{
		super(parent, user);
	}
	
	@Override
	protected void createContents(Composite parent)
	{
		_users_per_minute = addUserCountSelector(parent, TextFactory.getText("LinearRampEditor.users_per_minute"), "users_per_minute", 5);
	}
	
	@Override
	public ISteppedTestPlanFactory createTestPlan(long loadtest_milliseconds)
	{
		LegacyTestPlan result = new LegacyTestPlan();
		result.setLoadtestMilliseconds(loadtest_milliseconds);
		// one minute
		result.setRampMilliseconds(60000L);
		result.setInitialVUs(_users_per_minute.getSelection());
		result.setRampVUs(_users_per_minute.getSelection());
		return result;
	}
	
	@Override
	public boolean importTestPlan(ISteppedTestPlanFactory plan)
	{
		if (! (plan instanceof LegacyTestPlan))
			return false;

		LegacyTestPlan legacy = (LegacyTestPlan)plan;
		// A plan is refused if it has hold time, unequal initial and ramp counts, a maximum, or
		// zero ramp time; the zero check guards the division below.
		if (legacy.getHoldMilliseconds() != 0)
			return false;

		if (legacy.getInitialVUs() != legacy.getRampVUs())
			return false;

		if (legacy.getMaximumVUs() > 0)
			return false;

		if (legacy.getRampMilliseconds() == 0)
			return false;

		// convert the ramp rate to users per minute
		_users_per_minute.setSelection((int)legacy.getRampVUs() * 60000 / (int)legacy.getRampMilliseconds());
		store();
		return true;
	}

	private Spinner _users_per_minute;
}

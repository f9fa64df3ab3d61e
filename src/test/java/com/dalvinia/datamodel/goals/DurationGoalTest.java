/*
 * Checks that a page duration goal of 2000 passes exactly 2000 and reports at 2001, and that
 * NoPageDurationGoal reports nothing even for 60000.
 */
package com.dalvinia.datamodel.goals;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DurationGoalTest
{
	@Test
	void onlyADurationOverTheGoalFails()
	{
		PageDurationGoal goal = new PageDurationGoal(2000);
		assertNull(goal.check(2000));
		assertNotNull(goal.check(2001));
		assertNull(new NoPageDurationGoal().check(60000));
	}
}

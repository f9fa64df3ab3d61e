package com.dalvinia.datamodel.goals;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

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

	@Test
	void failureRateGoalIsFoundAmongGoals()
	{
		FailureRateGoal rate = new FailureRateGoal(0.05f);
		assertSame(rate, FailureRateGoal.find(Arrays.asList(new PageDurationGoal(1), rate)));
		assertNull(FailureRateGoal.find(null));
	}
}

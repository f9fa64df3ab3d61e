/*
 * Checks LegacyTestPlan's steps and TestPlanSimulator's reading of them: a linear ramp held at
 * each level and stopped at the maximum, an exponential ramp that grows by a percentage but never
 * by less than the ramp users, and a simulation started partway through a test with users already
 * running.
 */
package com.webperfcenter.trainer.model.testplan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.webperfcenter.trainer.model.testplan.factories.LegacyTestPlan;

class LegacyTestPlanTest {

	@Test
	void aSteppedRampStopsAtTheMaximum() {
		LegacyTestPlan plan = new LegacyTestPlan();
		plan.setLoadtestMilliseconds(10 * MINUTE);
		plan.setInitialVUs(10);
		plan.setRampVUs(20);
		plan.setRampMilliseconds(MINUTE);
		plan.setHoldMilliseconds(MINUTE);
		plan.setMaximumVUs(45);

		List<IHumanReadableTestPlanStep> steps = plan.createTestPlan();

		// Each level lasts a minute of ramp plus a minute of hold: 10 from 0, 30 from 2 minutes,
		// and 50 cut to the maximum 45 from 4 minutes.
		assertEquals(3, steps.size());
		assertEquals(30, steps.get(1).getUserLevel());
		assertEquals(45, steps.get(2).getUserLevel());
		assertEquals(4 * MINUTE, steps.get(2).getStartTimeMillis());
		// Trace: the test is 10 minutes long, the last level starts at 4, so it lasts 6.
		assertEquals(6 * MINUTE, steps.get(2).getDurationMillis(), "the last level lasts to the end of the test");

		TestPlanSimulator simulator = new TestPlanSimulator(plan);
		assertEquals(45, simulator.getMaxUsers());
		assertEquals(10 * MINUTE, simulator.getElapsedTime());
		// At 3 minutes the second level, 30, is running.
		assertEquals(30, simulator.getUsersAt(3 * MINUTE));
	}

	@Test
	void anExponentialRampGrowsByItsPercentageAndAtLeastTheRampUsers() {
		LegacyTestPlan plan = new LegacyTestPlan();
		plan.setLoadtestMilliseconds(4 * MINUTE);
		plan.setInitialVUs(100);
		plan.setRampVUs(1);
		plan.setExponentialVUs(10);
		plan.setRampMilliseconds(MINUTE);

		// Trace from 100: 10 percent adds 10, then 11 to reach 121, then 12.1 kept as 12 to reach
		// 133.
		assertEquals(List.of(100L, 110L, 121L, 133L), plan.createTestPlan().stream().map(IHumanReadableTestPlanStep::getUserLevel).toList());

		plan.setInitialVUs(2);
		// From 2, 10 percent is only 0.2, less than the 1 ramp user, so each step adds 1.
		assertEquals(List.of(2L, 3L, 4L, 5L), plan.createTestPlan().stream().map(IHumanReadableTestPlanStep::getUserLevel).toList());
	}

	@Test
	void anInflightSimulationContinuesFromTheUsersRunning() {
		LegacyTestPlan plan = new LegacyTestPlan();
		plan.setLoadtestMilliseconds(MINUTE);
		plan.setInitialVUs(5);
		plan.setRampVUs(0);

		// Starting the simulation at 2 minutes with 80 users running, elapsed time is that start
		// plus the 1 minute test, and the peak is the 80 already running, above the plan's 5.
		TestPlanSimulator simulator = new TestPlanSimulator(plan, 2 * MINUTE, 80);
		assertEquals(80, simulator.getMaxUsers());
		assertEquals(3 * MINUTE, simulator.getElapsedTime());
		// Just after the start the plan's own level of 5 applies.
		assertEquals(5, simulator.getUsersAt(2 * MINUTE + 1));
	}

	private static final long MINUTE = 60000L;
}

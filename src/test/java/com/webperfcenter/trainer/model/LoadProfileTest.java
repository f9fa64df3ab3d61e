/*
 * Tests LoadProfile: a deep copy gets new entries but points at the same testcases, LPValidation
 * reports each reason a profile cannot run, and VUProfileStep's increase and limit flags decide
 * the user counts estimated from the profile and simulated from its test plan.
 */
package com.webperfcenter.trainer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.Duration;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.testplan.TestPlanSimulator;
import com.webperfcenter.trainer.model.testplan.factories.LegacyTestPlan;

class LoadProfileTest {

	@Test
	void aCopiedProfileKeepsUsingTheRepositoryTestcases() throws Exception {
		HTTPTestCase testcase = new HTTPTestCase("login");
		LoadProfile profile = new LoadProfile("peak");
		profile.add(new LoadProfileEntry(testcase));

		LoadProfile copy = (LoadProfile) profile.deepClone();

		assertNotSame(profile.getEntries().get(0), copy.getEntries().get(0));
		// The entry is copied but its testcase is the same object, so edits to the testcase show
		// in both profiles.
		assertSame(testcase, copy.getEntries().get(0).getITestcase());
	}

	@Test
	void validationFindsWhatKeepsAProfileFromRunning() {
		LoadProfile empty = new LoadProfile("empty");
		LPValidationState state = new LPValidation().validate(empty);
		// A profile with no entries is reported as having zero testcases and is not valid.
		assertTrue(state.contains(LPValidationState.NonRunnableProfileReason.LOAD_PROFILE_HAS_ZERO_TESTCASES));
		assertFalse(state.isValid());

		HTTPTestCase testcase = new HTTPTestCase("login");
		LoadProfile profile = new LoadProfile("twice");
		profile.add(new LoadProfileEntry(testcase));
		// Adding one testcase twice gives a duplicate entry; with the plan's single user below,
		// two entries also outnumber the users, and the testcase having no page makes it empty.
		profile.add(new LoadProfileEntry(testcase));
		LegacyTestPlan plan = new LegacyTestPlan();
		plan.setInitialVUs(1);
		plan.setRampVUs(0);
		profile.setTestPlan(plan);
		state = new LPValidation().validate(profile);
		assertTrue(state.contains(LPValidationState.NonRunnableProfileReason.DUPLICATE_ENTRY_IN_LOAD_PROFILE));
		assertTrue(state.contains(LPValidationState.NonRunnableProfileReason.TESTCASE_IS_EMPTY));
		assertTrue(state.contains(LPValidationState.NonRunnableProfileReason.MORE_TEST_CASE_ENTRIES_THAN_USERS));

		testcase.add(new WebPage(new HttpTransaction()));
		// One page is enough for the testcase to count as non-empty, while the other reasons still
		// apply.
		assertFalse(new LPValidation().validate(profile).contains(LPValidationState.NonRunnableProfileReason.TESTCASE_IS_EMPTY));
	}

	@Test
	void aStepProfileRampsOnlyWhileIncreaseIsOnAndStopsAtItsLimitOnlyWhileTheLimitIsOn() {
		Duration minute = new Duration(1, Duration.Unit.MINUTES);
		LoadProfile profile = new LoadProfile("step");
		profile.setVUProfile(new VUProfileStep(3, 5, minute, minute, 12, false, true));
		// With increase off the profile never steps up, so the estimate stays at the starting 3
		// users.
		assertEquals(3, profile.getEstimatedMaxUsers());

		profile.setVUProfile(new VUProfileStep(3, 5, minute, minute, 12, true, true));
		TestPlanSimulator ramp = new TestPlanSimulator(profile.getTestPlan());
		assertEquals(12, ramp.getMaxUsers());
		// With increase on, one minute in the count has stepped from 3 by 5 to 8, and the ramp
		// stops at the limit of 12.
		assertEquals(8, ramp.getUsersAt(60000));

		profile.setVUProfile(new VUProfileStep(3, 5, minute, minute, 12, true, false));
		// With the limit off the estimate is no longer held at 12.
		assertEquals(48, profile.getEstimatedMaxUsers());
	}
}

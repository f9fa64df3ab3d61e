/*
 * Runs a load profile through two groups of checks and gathers every finding in one
 * LPValidationState instead of stopping at the first. validate estimates the peak user count once
 * from the test plan and hands it to both checkProfile and checkLicence. checkProfile looks at the
 * entries, durations, repeats and local-engine resources. checkLicence compares the profile with
 * the privilege manager and the application mode. A final check adds a warning when browser and
 * HTTP testcases are mixed.
 */
package com.webperfcenter.trainer.model;

import java.util.HashSet;
import java.util.Set;

import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ILoadTestPrivileges;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.webperfcenter.trainer.model.replay.NoTTG;

/** Checks whether a load profile can run and whether the licences in force allow it. */
public class LPValidation {

	public LPValidationState validate(LoadProfile profile) {
		LPValidationState state = new LPValidationState();
		// The peak is computed once and passed on, so both checks judge the same number.
		long users = profile.getEstimatedMaxUsers();
		checkProfile(profile, users, state);
		checkLicence(profile, users, state);
		if (profile.includesBrowserTestcases() && profile.includesHTTPTestcases())
			state.add(LPValidationState.Warnings.MIXED_REAL_BROWSER_AND_HTTP_TESTCASES);
		return state;
	}

	private void checkProfile(LoadProfile profile, long users, LPValidationState state) {
		if (profile.getNumberEntries() == 0)
			state.add(LPValidationState.NonRunnableProfileReason.LOAD_PROFILE_HAS_ZERO_TESTCASES);
		// Holds the testcases seen so far. add returns false for a testcase already present, which
		// flags the second entry for it; the loop keeps going so every other check still runs on
		// every entry.
		Set<ITestcase> testcases = new HashSet<ITestcase>();
		long longest_testcase = 0;
		long repeats = 0;
		boolean unlimited_repeats = false;
		for (LoadProfileEntry entry : profile.getEntries()) {
			if (!testcases.add(entry.getITestcase()))
				state.add(LPValidationState.NonRunnableProfileReason.DUPLICATE_ENTRY_IN_LOAD_PROFILE);
			if (entry.getITestcase().getNumberPages() == 0)
				state.add(LPValidationState.NonRunnableProfileReason.TESTCASE_IS_EMPTY);
			// longest_testcase is the largest recorded duration over all entries, and browser
			// testcases count 0. repeats sums the limits, and any entry with 0 or fewer repeats
			// means no limit, which switches off the repeats check below.
			longest_testcase = Math.max(longest_testcase, entry.getTestcaseDuration());
			if (entry.getMaximumRepeats() <= 0)
				unlimited_repeats = true;
			repeats += entry.getMaximumRepeats();
		}
		// A period of exactly 0 is flagged as well, not only negative ones.
		if (profile.getSamplePeriod() <= 0)
			state.add(LPValidationState.NonRunnableProfileReason.SAMPLE_PERIOD_LESS_THAN_ZERO);
		// At most one of these two findings can appear. With 3 entries, 0 users gives
		// TOO_FEW_USERS, 2 users gives MORE_TEST_CASE_ENTRIES_THAN_USERS, and 3 users gives
		// neither.
		if (users <= 0)
			state.add(LPValidationState.NonRunnableProfileReason.TOO_FEW_USERS);
		else if (users < profile.getNumberEntries())
			state.add(LPValidationState.NonRunnableProfileReason.MORE_TEST_CASE_ENTRIES_THAN_USERS);
		TestDurationConfiguration duration = profile.getTestDurationConfiguration();
		// Only a fixed-length test is compared with its longest testcase. For example, a 90 000 ms
		// testcase in a 60 000 ms test is flagged.
		if (duration instanceof FixedDurationConfiguration && profile.getTotalDuration() < longest_testcase)
			state.add(LPValidationState.NonRunnableProfileReason.TESTCASE_DURATION_IS_LONGER_THAN_DURATION_OF_ENTIRE_LOAD_TEST);
		// Example: a run-to-completion test with entries limited to 3 and 4 repeats and 8 users
		// gives 8 > 7, which is flagged. A single entry with 0 repeats skips this check.
		if (duration instanceof RunToCompletionConfiguration && !unlimited_repeats && users > repeats)
			state.add(LPValidationState.NonRunnableProfileReason.USERS_SURPASS_REPEATS);
		// These limits apply only when the profile uses the local engine alone.
		if (profile.getEngineAssignmentConfiguration().usesOnlyLocalEngine()) {
			if (profile.includesBrowserTestcases() && users > LOCAL_REAL_BROWSER_LIMIT)
				state.add(LPValidationState.NonRunnableProfileReason.TOO_MANY_REAL_BROWSERS_ON_LOCAL_ENGINE);
			// Each user is budgeted at 256 KiB. For example, 4096 users need 1 GiB and are flagged
			// when the JVM's maximum heap is smaller than that.
			if (users * BYTES_PER_VIRTUAL_USER > Runtime.getRuntime().maxMemory())
				state.add(LPValidationState.NonRunnableProfileReason.LOAD_PROFILE_WILL_EXHAUST_AVAILABLE_MEMORY);
		}
	}

	private void checkLicence(LoadProfile profile, long users, LPValidationState state) {
		PrivilegeManager privileges = PrivilegeManager.getInstance();
		ILoadTestPrivileges loadtest = privileges.getLoadTestPrivileges();
		int online_limit = privileges.getOnlineVirtualUserLimit();
		// A positive subscription limit takes precedence, and the licence maximum is then not
		// compared here. Without one, exceeding the licence maximum gives a free-tier finding in
		// demo mode and an unlicensed finding in any other mode.
		if (online_limit > 0) {
			if (users > online_limit)
				state.add(LPValidationState.NonRunnableProfileReason.SUBSCRIPTION_VU_LIMIT_EXCEEDED);
		} else if (users > loadtest.getMaxUsers()) {
			if (ApplicationMode.getInstance().getBestLicensedMode() == ApplicationMode.Mode.DEMO)
				state.add(LPValidationState.NonRunnableProfileReason.FREE_TIER_VU_LIMIT_EXCEEDED);
			else
				state.add(LPValidationState.UnlicensedReason.PLEASE_LICENSE_MORE_VIRTUAL_USERS);
		}
		if (profile.includesBrowserTestcases() && !loadtest.hasRealBrowserSupport())
			state.add(LPValidationState.UnlicensedReason.PLEASE_LICENSE_REAL_BROWSERS);
		// Only the load tester mode counts as licensed for zero think time and for the closing
		// recommendation.
		boolean licensed = ApplicationMode.getInstance().getBestLicensedMode() == ApplicationMode.Mode.LOADTESTER;
		for (LoadProfileEntry entry : profile.getEntries()) {
			// This is checked per entry, but the state's set keeps each finding once, however many
			// entries trigger it.
			if (entry.getThinkTimeGenerator() instanceof NoTTG && !licensed)
				state.add(LPValidationState.UnlicensedReason.PLEASE_LICENSE_ZERO_THINK_TIME);
			HTTPTestCase testcase = entry.getTestcase();
			// Only HTTP testcases are asked about the automated data source author, because
			// getTestcase returns null for browser testcases.
			if (testcase != null && testcase.hasDataSourceAuthor(AutomatedDataSourceAuthor.DynaTrace) && !loadtest.hasDynatraceSupport())
				state.add(LPValidationState.UnlicensedReason.PLEASE_LICENSE_DYNATRACE);
		}
		// This is a warning, so on its own it does not make the state invalid. It can appear
		// together with the unlicensed finding for the same excess.
		if (!licensed && users > loadtest.getMaxUsers())
			state.add(LPValidationState.Warnings.RECOMMEND_LOAD_TESTER_PRO);
	}

	/**
	 * The number of real browsers the local engine may run at once.
	 */
	private static final long LOCAL_REAL_BROWSER_LIMIT = 10;
	/**
	 * The heap budgeted per virtual user: 256 × 1024 bytes.
	 */
	private static final long BYTES_PER_VIRTUAL_USER = 256 * 1024;
}

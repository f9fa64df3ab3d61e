/*
 * Collects validation findings from three enums in one set and decides validity from their kinds.
 * Findings are added only from this package, duplicates collapse into one, and a profile is valid
 * when the set is empty or holds nothing but Warnings.
 */
package com.webperfcenter.trainer.model;

import java.util.HashSet;
import java.util.Set;

/**
 * The findings of a load profile check. Reasons that the profile cannot run and reasons that the
 * licence does not allow it make it invalid; warnings do not.
 */
public class LPValidationState {

	public enum NonRunnableProfileReason {
		TOO_MANY_REAL_BROWSERS_ON_LOCAL_ENGINE,
		MORE_TEST_CASE_ENTRIES_THAN_USERS,
		SAMPLE_PERIOD_LESS_THAN_ZERO,
		TESTCASE_DURATION_IS_LONGER_THAN_DURATION_OF_ENTIRE_LOAD_TEST,
		LOAD_PROFILE_WILL_EXHAUST_AVAILABLE_MEMORY,
		DUPLICATE_ENTRY_IN_LOAD_PROFILE,
		LOAD_PROFILE_HAS_ZERO_TESTCASES,
		TESTCASE_IS_EMPTY,
		TOO_FEW_USERS,
		USERS_SURPASS_REPEATS,
		FREE_TIER_VU_LIMIT_EXCEEDED,
		SUBSCRIPTION_VU_LIMIT_EXCEEDED
	}

	public enum UnlicensedReason {
		PLEASE_LICENSE_MORE_VIRTUAL_USERS,
		PLEASE_LICENSE_ZERO_THINK_TIME,
		PLEASE_LICENSE_SERVER_MONITORING,
		PLEASE_LICENSE_DYNATRACE,
		PLEASE_LICENSE_REAL_BROWSERS
	}

	public enum Warnings {
		MIXED_REAL_BROWSER_AND_HTTP_TESTCASES,
		RECOMMEND_LOAD_TESTER_PRO
	}

	/**
	 * This is package-private, so only the validator in this package records findings. The same
	 * finding added twice is kept once.
	 */
	void add(Enum<?> finding) {
		_findings.add(finding);
	}

	public boolean contains(Enum<?> finding) {
		return _findings.contains(finding);
	}

	/**
	 * Example: a set holding only RECOMMEND_LOAD_TESTER_PRO is valid. Adding TESTCASE_IS_EMPTY, or
	 * any UnlicensedReason, makes it invalid.
	 */
	public boolean isValid() {
		for (Enum<?> finding : _findings)
			if (!(finding instanceof Warnings))
				return false;
		return true;
	}

	@Override
	public String toString() {
		return _findings.toString();
	}

	private final Set<Enum<?>> _findings = new HashSet<Enum<?>>();
}

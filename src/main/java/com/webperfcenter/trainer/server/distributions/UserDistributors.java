package com.webperfcenter.trainer.server.distributions;

/**
 * How the virtual users of a load test are shared among the engines: in proportion to each engine's
 * capacity, or equally (the safe form never gives an engine more than its capacity).
 */
public enum UserDistributors {
	PROPORTIONAL_TO_CAPACITY, EQUAL_DISTRIBUTION_UNSAFE, EQUAL_DISTRIBUTION_SAFE;

	public static UserDistributors getCurrentUserDistributor() {
		return _current;
	}

	public static void setCurrentUserDistributor(UserDistributors distributor) {
		if (distributor == null)
			throw new IllegalArgumentException("distributor");
		_current = distributor;
	}

	private static volatile UserDistributors _current = PROPORTIONAL_TO_CAPACITY;
}

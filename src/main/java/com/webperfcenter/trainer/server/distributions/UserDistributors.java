/*
 * Splits a number of users among engines by capacity or equally, in two stages: first a base share
 * per engine, then the remainder handed out in engine order. A static, volatile field holds the
 * form currently in use, and null is refused.
 */
package com.webperfcenter.trainer.server.distributions;

/**
 * How the virtual users of a load test are shared among the engines: in proportion to each engine's
 * capacity, or equally (the safe form never gives an engine more than its capacity).
 */
public enum UserDistributors {
	PROPORTIONAL_TO_CAPACITY, EQUAL_DISTRIBUTION_UNSAFE, EQUAL_DISTRIBUTION_SAFE;

	/**
	 * Shares the users among engines of the given capacities, in order: the remainder of an equal
	 * or proportional share goes to the first engines with room. Only the unsafe form gives an
	 * engine more than its capacity; the others leave the users no engine has room for unplaced.
	 */
	public int[] distribute(long users, int[] capacities) {
		int[] shares = new int[capacities.length];
		long total_capacity = 0;
		for (int capacity : capacities)
			total_capacity += Math.max(0, capacity);
		// Except in the unsafe form, users beyond the total capacity are never placed.
		long left = this == EQUAL_DISTRIBUTION_UNSAFE ? users : Math.min(users, total_capacity);
		for (int i = 0; i < shares.length && left > 0; i++) {
			// Every share is computed from the same starting total, since left is not reduced
			// inside this loop. Example: 100 users over capacities 300 and 100 gives 75 and 25.
			// Equally, 10 users over 3 engines gives 3, 3, 3.
			long share = this == PROPORTIONAL_TO_CAPACITY ? (total_capacity == 0 ? 0 : left * Math.max(0, capacities[i]) / total_capacity) : left / shares.length;
			shares[i] = (int) (this == EQUAL_DISTRIBUTION_UNSAFE ? share : Math.min(share, capacities[i]));
		}
		for (int share : shares)
			left -= share;
		// The first round gives at most one user per engine with room, and the second gives each
		// engine in turn as many as it can take. The equal example ends as 4, 3, 3.
		for (int i = 0; left > 0 && i < shares.length * 2; i++) {
			int engine = i % shares.length;
			long room = this == EQUAL_DISTRIBUTION_UNSAFE ? left : Math.min(left, capacities[engine] - shares[engine]);
			// Math.max(0, ...) keeps an engine already over its capacity from having users taken
			// back.
			long added = Math.max(0, Math.min(room, i < shares.length ? 1 : left));
			shares[engine] += added;
			left -= added;
		}
		return shares;
	}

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

/*
 * Checks how the user distributors split users over two engines with capacities 2 and 100.
 * Proportional and safe equal distributions never exceed a capacity: at 200 users they stop at 2
 * and 100. The safe one gives 2 and moves the rest to the second engine. The unsafe one splits
 * evenly (5/5, with the odd user first as 3/2) and gives 100 each at 200 users, overloading the
 * small engine.
 */
package com.webperfcenter.trainer.server.distributions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class UserDistributorsTest
{
	@Test
	void usersAreSharedAsTheDistributionSaysAndOnlyTheUnsafeOneOverloadsAnEngine()
	{
		int[] capacities = { 2, 100 };

		assertArrayEquals(new int[] { 1, 9 }, UserDistributors.PROPORTIONAL_TO_CAPACITY.distribute(10, capacities));
		assertArrayEquals(new int[] { 2, 8 }, UserDistributors.EQUAL_DISTRIBUTION_SAFE.distribute(10, capacities));
		assertArrayEquals(new int[] { 5, 5 }, UserDistributors.EQUAL_DISTRIBUTION_UNSAFE.distribute(10, capacities));
		assertArrayEquals(new int[] { 3, 2 }, UserDistributors.EQUAL_DISTRIBUTION_UNSAFE.distribute(5, capacities));
		assertArrayEquals(new int[] { 2, 100 }, UserDistributors.PROPORTIONAL_TO_CAPACITY.distribute(200, capacities));
		assertArrayEquals(new int[] { 2, 100 }, UserDistributors.EQUAL_DISTRIBUTION_SAFE.distribute(200, capacities));
		assertArrayEquals(new int[] { 100, 100 }, UserDistributors.EQUAL_DISTRIBUTION_UNSAFE.distribute(200, capacities));
	}
}

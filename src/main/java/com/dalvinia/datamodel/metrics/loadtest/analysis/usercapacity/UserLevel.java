/*
 * Immutable record of one constant user count over a time range, used to decide which samples fall
 * into that range.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import java.io.Serializable;

/**
 * A stretch of a load test during which the number of users stayed the same: the user count and
 * the elapsed times (ms) of its first and last sample.
 */
public class UserLevel implements Serializable
{
	private static final long serialVersionUID = 1L;

	public UserLevel(int users, long start, long end)
	{
		_users = users;
		_start = start;
		_end = end;
	}

	public int getUsers()
	{
		return _users;
	}

	public long getStart()
	{
		return _start;
	}

	public long getEnd()
	{
		return _end;
	}

	/**
	 * Whether a sample at the elapsed time belongs to this level.
	 */
	public boolean contains(long elapsed)
	{
		// Both ends count: with start 1000 and end 5000, samples at 1000 and 5000 are inside, and
		// 5001 is not.
		return elapsed >= _start && elapsed <= _end;
	}

	public String toString()
	{
		// Example: 10 users from 1000 to 5000 give "10 [1000-5000]".
		return _users + " [" + _start + "-" + _end + "]";
	}

	private final int _users;
	private final long _start;
	private final long _end;
}

/*
 * IOException carrying an int reason code. readContents throws it with OPEN_FAILED, FUTURE_VERSION
 * or OBSOLETE_VERSION, and openAll passes getReason to
 * OpenRepositoryListener.repositoryOpenFailed.
 */
package com.dalvinia.repository;

import java.io.IOException;

/**
 * A repository file that could not be read; the reason is the code the open listeners are given.
 */
public class RepositoryOpenException extends IOException
{
	private static final long serialVersionUID = 1L;

	public static final int OPEN_FAILED = 1;
	public static final int FUTURE_VERSION = 3;
	public static final int OBSOLETE_VERSION = 4;
	public static final int MISSING_EXTENDED_STORAGE = 5;
	public static final int REPOSITORY_LOCKED = 6;

	public RepositoryOpenException(int reason, Throwable cause)
	{
		// The message embeds the code: reason 3 gives "repository open failed (3)".
		super("repository open failed (" + reason + ")", cause);
		_reason = reason;
	}

	public int getReason()
	{
		return _reason;
	}

	private final int _reason;
}

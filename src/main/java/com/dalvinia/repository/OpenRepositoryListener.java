/*
 * openAll calls one of these per path from its background thread, with either the opened
 * repository or the path and a reason code.
 */
package com.dalvinia.repository;

/**
 * Told when a repository asked for through the RepositoryManager is open, or could not be opened.
 */
public interface OpenRepositoryListener
{
	void repositoryOpened(Repository repository);

	/**
	 * @param reason one of the RepositoryManager.OPEN_FAILED_* codes
	 */
	void repositoryOpenFailed(String name, int reason);
}

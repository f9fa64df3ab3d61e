/*
 * WptRepository calls these after its lock is released, once for each item actually added or
 * removed.
 */
package com.dalvinia.repository;

/**
 * Hears of items (testcases, datasets, profiles, results) added to or removed from a repository.
 */
public interface RepositoryListener
{
	void itemAdded(Repository repository, Object item);

	void itemRemoved(Repository repository, Object item);
}

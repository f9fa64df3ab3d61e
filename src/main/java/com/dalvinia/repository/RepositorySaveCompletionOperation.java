/*
 * A saver calls this through notifyRepositorySaved, on the thread that runs the save.
 */
package com.dalvinia.repository;

/**
 * Run once the repository of a RepositorySaveOperation is saved.
 */
public interface RepositorySaveCompletionOperation
{
	void repositorySaved(Repository repository);
}

/*
 * Completion step for closing after a save: once the save operation reports the repository saved,
 * closeWithoutSave takes it out of the manager's list.
 */
package com.dalvinia.repository;

/**
 * Completes a save-and-close: once saved, the repository is closed (taken out of the manager's list).
 */
public class CloseRepositoryOperation implements RepositorySaveCompletionOperation
{
	public void repositorySaved(Repository repository)
	{
		RepositoryManager.getInstance().closeWithoutSave(repository);
	}
}

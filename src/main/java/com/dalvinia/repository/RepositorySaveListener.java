/*
 * saveScheduled gets the queue length including the new save; saveCompleted gets the number of
 * saves still queued.
 */
package com.dalvinia.repository;

/**
 * Follows the saves run by the RepositorySaveManager.
 */
public interface RepositorySaveListener
{
	void saveScheduled(int repositories);

	void saveStarted(Repository repository);

	void saveCompleted(int remaining_repositories);
}

/*
 * Adds a callback on top of the repository listener, naming the extended repository and whether
 * its save or its load failed.
 */
package com.dalvinia.repository.extended;

import com.dalvinia.repository.RepositoryListener;

/**
 * A repository listener that is also told when an extended repository fails to write its item storage.
 */
public interface ExtendedRepositoryListener extends RepositoryListener
{
	void failureOccurred(ExtendedWptRepository source, ExtendedWptRepository.FailureOperation failure_operation);
}

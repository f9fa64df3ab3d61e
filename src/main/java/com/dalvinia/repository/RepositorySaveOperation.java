/*
 * Bundles one save. performSave writes the repository to getDestination, bracketed by calls to the
 * operation's own listener, and notifyRepositorySaved then runs the completion step; the savers in
 * RepositorySaveManager decide when each is called.
 */
package com.dalvinia.repository;

import java.io.File;
import java.io.IOException;

/**
 * One scheduled save: the repository, the file it is written to (its own file unless another is
 * given), what runs once it is saved, and a listener told of this save alone.
 */
public class RepositorySaveOperation
{
	public static RepositorySaveOperation createSaveOperation(Repository repository, File destination,
		RepositorySaveCompletionOperation completion, RepositorySaveListener listener)
	{
		return new RepositorySaveOperation(repository, destination, completion, listener);
	}

	protected RepositorySaveOperation(Repository repository, File destination, RepositorySaveCompletionOperation completion,
		RepositorySaveListener listener)
	{
		_repository = repository;
		_destination = destination;
		_completion = completion;
		_listener = listener;
	}

	public Repository getRepository()
	{
		return _repository;
	}

	public File getDestination()
	{
		// A null destination is resolved at save time, so a setSource made before the save changes
		// where the repository is written.
		return _destination != null ? _destination : _repository.getSource();
	}

	public void setDestination(File destination)
	{
		_destination = destination;
	}

	public RepositorySaveCompletionOperation getSaveCompletionOperation()
	{
		return _completion;
	}

	/**
	 * Writes the repository to the destination.
	 */
	public void performSave() throws IOException
	{
		// The per-operation listener hears saveStarted before the write and saveCompleted(0) after
		// it; an exception skips saveCompleted.
		if (_listener != null)
			_listener.saveStarted(_repository);
		File destination = getDestination();
		// With neither a destination nor a repository file, the save fails with IOException.
		if (destination == null)
			throw new IOException("No file to save the repository to");
		((WptRepository) _repository).saveTo(destination);
		if (_listener != null)
			_listener.saveCompleted(0);
	}

	/**
	 * Runs the completion operation, if any; called once the save succeeded.
	 */
	public void notifyRepositorySaved()
	{
		// A null completion makes this a no-op.
		if (_completion != null)
			_completion.repositorySaved(_repository);
	}

	private final Repository _repository;
	private File _destination;
	private final RepositorySaveCompletionOperation _completion;
	private final RepositorySaveListener _listener;
}

/*
 * Ties an undo context to one repository element. matches() accepts only another such context
 * whose element appears in this context's dependency set, and subclasses may widen or fix that
 * set.
 */
package com.dalvinia.plugin.wpicore.workbench.operation;

import com.dalvinia.repository.Repository;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;

public abstract class RepositoryElementUndoContext extends UndoContext {

	public RepositoryElementUndoContext(Object element, Repository repo) {
		_element = element;
		_repository = repo;
	}

	/**
	 * Builds a fresh mutable set on each call; LoadTestResultUndoContext adds to the set it
	 * receives.
	 */
	public Set<Object> getDependencies() {
		HashSet<Object> dependencies = new HashSet<Object>();
		dependencies.add(_element);
		dependencies.add(_repository);
		return dependencies;
	}

	/**
	 * @return the element
	 */
	public final Object getObject() {
		return _element;
	}

	/**
	 * @return the repository
	 */
	public final Repository getRepository() {
		return _repository;
	}

	private final Object _element;
	private final Repository _repository;
	@Override
	public boolean matches(IUndoContext context) {
		if (!(context instanceof RepositoryElementUndoContext))
			return false;
		RepositoryElementUndoContext that = (RepositoryElementUndoContext)context;
		// Every dependency set shown holds the repository, so any such context matches a
		// RepositoryUndoContext for the same repository.
		return this.getDependencies().contains(that.getObject());
	}
}

/*
 * Covers a whole repository: its element and sole dependency are the repository itself, so it
 * matches only contexts whose element is that repository.
 */
package com.dalvinia.plugin.wpicore.workbench.operation;

import com.dalvinia.repository.Repository;

import java.util.Collections;
import java.util.Set;

public class RepositoryUndoContext extends RepositoryElementUndoContext {

	public RepositoryUndoContext(Repository repo) {
		super(repo, repo);
		_dependencies = Collections.<Object>singleton(repo);
	}

	@Override
	public Set<Object> getDependencies() {
		return _dependencies;
	}

	private final Set<Object> _dependencies;
}

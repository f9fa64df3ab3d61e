/*
 * Serves as the undo context for a testcase or a data set, with a dependency set fixed at
 * construction as the element plus its repository.
 */
package com.dalvinia.plugin.wpicore.workbench.operation;

import com.webperfcenter.param.DataSet;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;

import java.util.Collections;
import java.util.Set;

public class StandardRepositoryElementUndoContext extends RepositoryElementUndoContext {

	/**
	 * Both public constructors funnel here; the set is computed once and wrapped as unmodifiable,
	 * so callers cannot add to it.
	 */
	private StandardRepositoryElementUndoContext(Object element, Repository repo) {
		super(element, repo);
		_dependencies =
			Collections.unmodifiableSet(super.getDependencies());
	}

	public StandardRepositoryElementUndoContext(ITestcase testcase, Repository repo) {
		this((Object)testcase, repo);
	}
	
	public StandardRepositoryElementUndoContext(DataSet dataset, Repository repo) {
		this((Object)dataset, repo);
	}

	@Override
	public Set<Object> getDependencies() {
		return _dependencies;
	}

	private final Set<Object> _dependencies;
}

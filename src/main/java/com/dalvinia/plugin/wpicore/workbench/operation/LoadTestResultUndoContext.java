package com.dalvinia.plugin.wpicore.workbench.operation;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;

import java.util.Set;

/**
 * {@link IUndoContext} class which represents the performing of an operation on a {@link LoadtestResult}
 * instance, its load profile and the testcases that profile uses.
 * 
 */
public class LoadTestResultUndoContext extends RepositoryElementUndoContext {

	public LoadTestResultUndoContext(LoadtestResult element, Repository repo) {
		super(element, repo);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.workbench.operation.RepositoryElementUndoContext#getDependencies()
	 */
	@Override
	public Set<Object> getDependencies() {
		// The superclass returns a new set on each call, so adding to it changes no shared state.
		// Any testcase used by the profile, and the parent profile, therefore match this context.
		Set<Object> dependencies = super.getDependencies();
		LoadtestResult testresult = (LoadtestResult)getObject();
		dependencies.addAll(new LoadProfileUndoContext(testresult.getLoadProfile(), getRepository()).getDependencies());
		dependencies.add(testresult.getParentProfile());
		return dependencies;
	}
	
	
}

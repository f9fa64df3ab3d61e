package com.dalvinia.plugin.wpicore.workbench.operation;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.dalvinia.repository.Repository;

import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Represents an {@link IUndoContext} which represents a {@link LoadProfile} instance on which
 * {@link IUndoableOperation}s can be performed.  This {@link IUndoContext} does not in any way
 * attempt to compensate for changes to the {@link LoadProfile} instance which are made outside
 * of this system.
 */
public class LoadProfileUndoContext extends RepositoryElementUndoContext {

	public LoadProfileUndoContext(LoadProfile profile, Repository repo) {
		super(profile, repo);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.workbench.operation.RepositoryElementUndoContext#getDependencies()
	 */
	@Override
	public Set<Object> getDependencies() {
		// Built fresh on each call from the current entries, so later matches see entry changes.
		// Holds the repository, the profile and each entry's testcase, with duplicates collapsing
		// in the set.
		Set<Object> dependencies = new HashSet<Object>();
		dependencies.add(getRepository());
		LoadProfile profile = (LoadProfile)getObject();
		dependencies.add(profile);
		for (LoadProfileEntry entry : profile.getEntries())
			dependencies.add(entry.getITestcase());
		return dependencies;
	}
}

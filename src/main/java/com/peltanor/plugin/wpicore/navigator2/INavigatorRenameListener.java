package com.peltanor.plugin.wpicore.navigator2;

import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.repository.Repository;

/**
 * Something that is interested in knowing if the user has renamed a resource
 * using the Navigator.  
 * 
 */
public interface INavigatorRenameListener {
	/**
	 * A resource was just renamed; take an appropriate action
	 * 
	 * @param resource the resource
	 * @param newName the new name 
	 */
	void resourceRenamed(NavigatorResource<?> resource, String newName);

	/**
	 * A repository was just renamed; take an appropriate action
	 * 
	 * @param repo the repository
	 * @param newName the new name 
	 */
	void repositoryRenamed(Repository repo, String newName);
}

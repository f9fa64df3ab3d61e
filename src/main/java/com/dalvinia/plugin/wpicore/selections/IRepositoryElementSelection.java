/*
 * Common contract for selections that belong to a repository.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.dalvinia.repository.Repository;

public interface IRepositoryElementSelection {
	public Repository getRepository();
}

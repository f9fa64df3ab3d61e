package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import java.util.Collection;

/**
 * Defines the interface for a cloud account model.
 */
public interface CloudAccountModel {

	/**
	 * May be empty. The cloud account table then hides itself.
	 */
	public Collection<CloudAccountUsage> getAccountUsage();

	/**
	 * Implementations shown here re-read the account configurations and notify listeners
	 * afterwards.
	 */
	public void reloadAccounts();

	/**
	 * Increases total engines assigned to each usage from getAccountUsage()
	 * such that the total increase amount is spread across each usage evenly as
	 * possible, keeping engine counts as even as possible across usages.
	 * <p>
	 * Note that listeners should not be notified of model changes until this
	 * operation has completed, since otherwise listeners may see request's
	 * changes as temporary states.
	 * 
	 * @param increase
	 *            Number of engines to spread among existing usage. May be
	 *            negative to decrease.
	 * @param changed
	 *            Filled with accounts that had their engine changed if
	 *            model.getUsage() should be called to reflect the new state.
	 * @return 0 if increase could be spread across usage, positive remainder if
	 *         increase couldn't be spread due to overflow, and negative
	 *         increase if couldn't be spread due to underflow.
	 */
	public int increaseEngineCount(int increase,
			Collection<? super CloudAccountUsage> changed);

	public void addModelListener(CloudAccountModelListener listener);

	public void removeModelListener(CloudAccountModelListener listener);
}

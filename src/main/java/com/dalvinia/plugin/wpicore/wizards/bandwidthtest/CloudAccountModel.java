package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.AbstractCloudAccountModel;
import com.dalvinia.plugin.wpicore.widgets.engineassignment.CloudAccountUsage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tracks the set of available cloud accounts.
 */
 class CloudAccountModel extends AbstractCloudAccountModel {

	CloudAccountModel()
	{
		reloadAccounts();
	}

	/**
	 * Determines if the model has information.   If it doesn't, there's no reason to show the cloud
	 * accounts option.
	 */
	public boolean isEmpty()
	{
		return _cloud_accounts.isEmpty();
	}

	/**
	 * Returns the list of cloud account usage objects.  Cannot modify.
	 *
	 * @return		The collection of cloud accounts.  Cannot be null.
	 * @see #reloadAccounts()
	 */
	public Collection<CloudAccountUsage> getUsages()
	{
		return Collections.unmodifiableCollection(_cloud_accounts.values());
	}

	public CloudAccountUsage getUsage(final CloudAccountConfiguration account)
	{
		return _cloud_accounts.get(account);
	}

	@Override
	public Collection<CloudAccountUsage> getAccountUsage()
	{
		return getUsages();
	}

	@Override
	public void reloadAccounts()
	{
		// keySet is a live view, so retainAll below removes the map entries for accounts that no
		// longer exist.
		final Set<CloudAccountConfiguration> visible_accounts = _cloud_accounts.keySet();
		// removeAll is called on this collection below, so it must accept removal.
		final Collection<CloudAccountConfiguration> available_accounts = CloudAccountConfiguration.readConfigurations();

		/*
		 * Remove all the accounts that are not relevant.
		 */
		visible_accounts.retainAll(available_accounts);

		/*
		 * Add the newly discovered ones
		 */
		available_accounts.removeAll(visible_accounts);

		// Only accounts not already in the map remain, so existing usages keep their enabled flag
		// and engine count and are not recomputed.
		for (final CloudAccountConfiguration account : available_accounts) {
			final CloudEngineConfiguration[] configs = EngineConfigurationManager.INSTANCE.getCloudEngineManager().getRegisteredConfigurations(account);
			int engine_count = 0;
			// Only enabled registered engines are counted; an account with none gets a count of
			// zero.
			for (final CloudEngineConfiguration cec : configs)
				if (cec.isEnabled()) engine_count++;

			final CloudAccountUsage usage = new CloudAccountUsage(account.getDatacenter(), engine_count);
			usage.setEnabled(true);		// user can set this to false.
			usage.setAccount(account);
			_cloud_accounts.put(account, usage);
		}

		// Fired on every reload, including the first one from the constructor and a reload that
		// changed nothing.
		fireAccountsChanged();
	}

	/**
	 * Usage of each cloud account
	 */
	private final Map<CloudAccountConfiguration,CloudAccountUsage> _cloud_accounts = new HashMap<CloudAccountConfiguration,CloudAccountUsage>();
}

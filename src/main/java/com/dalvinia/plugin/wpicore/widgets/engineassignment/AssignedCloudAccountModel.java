/*
 * Holds one CloudAccountUsage per datacenter, first seeded from the cloud rules of a saved
 * configuration and then matched against the cloud accounts read from CloudAccountConfiguration.
 * The constructor copies each rule's engine count, enabled flag and elastic IP flag, then calls
 * reloadAccounts, which attaches accounts to matching usages, adds usages for newly configured
 * datacenters and detaches accounts from usages whose datacenter is no longer configured. For
 * example, rules for A and B with accounts for B and C leave A with no account, B with its account
 * and saved engine count, and C enabled with 0 engines.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudDatacenter;
import com.webperfcenter.trainer.controller.engines.DatacenterComparator;
import com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration;
import com.webperfcenter.trainer.model.engines.CloudEngineAssignmentRule;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentRule;
import com.webperfcenter.util.Debug;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AssignedCloudAccountModel extends
		AbstractCloudAccountModel {

	/**
	 * Creates a model from filesystem accounts, assigned account usage.
	 * 
	 * @param config
	 *            The config to read cloud rules from.
	 */
	public AssignedCloudAccountModel(EngineAssignmentConfiguration config
		) {
			
		// Rules that are not CloudEngineAssignmentRule are ignored.
		for (EngineAssignmentRule rule : config.getRules()) {
			if (!(rule instanceof CloudEngineAssignmentRule))
				continue;
			CloudEngineAssignmentRule cloudrule = (CloudEngineAssignmentRule) rule;

			CloudAccountUsage usage = new CloudAccountUsage(
					cloudrule.getDatacenter(), cloudrule.getNumberEngines());
			usage.setEnabled(cloudrule.getEnabled());
			usage.setUseElasticIp(cloudrule.getUseElasticIp());
			// Keys use DatacenterComparator, so a later rule for the same datacenter replaces an
			// earlier one.
			_usage_map.put(cloudrule.getDatacenter(), usage);
		}

		reloadAccounts();
	}

	public Collection<CloudAccountUsage> getAccountUsage() {
		// Read-only view in the map's datacenter order; it includes usages whose account was
		// cleared by reloadAccounts.
		return Collections.unmodifiableCollection(_usage_map.values());
	}

	@Override
	public void reloadAccounts() {
		Map<CloudDatacenter, CloudAccountUsage> active_usages = new HashMap<CloudDatacenter, CloudAccountUsage>();

		List<CloudAccountConfiguration> available_accounts = CloudAccountConfiguration
				.readConfigurations();
		for (CloudAccountConfiguration account : available_accounts) {
			if (account instanceof MonitoringAccountConfiguration)
				continue; // monitoring accounts are skipped
			CloudDatacenter cd = account.getDatacenter();

			// Removing the entry means that after the loop _usage_map holds only usages with no
			// configured account.
			CloudAccountUsage usage = _usage_map.remove(cd);
			if (usage != null)
				usage.setAccount(account);
			else {
				// Also catches a second account for a datacenter whose usage was already claimed,
				// since the first remove emptied that key.
				if (active_usages.containsKey(cd)) {
					Debug.log
							.out("AssignedCloudAccountModel - duplicate cloud account configured for region: "
									+ cd);
					continue;
				}

				// New accounts start with 0 engines, so they take no engines until a count is
				// spread to them.
				usage = new CloudAccountUsage(cd, 0);
				usage.setEnabled(true); // new accounts start enabled
				usage.setAccount(account);
			}

			active_usages.put(cd, usage);
		}

		// any old usage not used will be removed from further updates
		for (CloudAccountUsage usage : _usage_map.values())
			usage.setAccount(null);

		// Active usages go back into the map next to the detached ones, so rules without an
		// account keep their entries.
		_usage_map.putAll(active_usages); // update with remaining active_usages

		fireAccountsChanged();
	}

	/**
	 * Sorted by DatacenterComparator, which also decides when two datacenters count as the same
	 * key.
	 */
	private final Map<CloudDatacenter, CloudAccountUsage> _usage_map = new TreeMap<CloudDatacenter, CloudAccountUsage>(
			new DatacenterComparator());

}

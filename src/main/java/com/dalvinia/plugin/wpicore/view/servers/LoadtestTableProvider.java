/*
 * Lists the rows for the load-test server table. It takes the configurations active in the monitor
 * manager, then enabled CloudWatch configurations that are not already active, then unclaimed
 * CloudWatch definitions from the result. The table is read-only.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.dalvinia.servers.CloudWatchServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class LoadtestTableProvider extends LiveTableProvider
{
	@Override
	public Object[] getElements()
	{
		final List<Object> elements = new ArrayList<>();
		// Tracks active configurations so that a CloudWatch configuration is not listed twice.
		final Set<ServerMonitorConfiguration> seen = new HashSet<>();

		for (final ServerMonitorConfiguration config : _manager.getMonitorManager().getActiveConfigurations())
		{
			elements.add(config);
			seen.add(config);
		}

		for (final ServerMonitorConfiguration config : _manager.getConfigurations())
			if ((Object) config instanceof CloudWatchServerMonitorConfiguration
					&& config.isEnabled()
					&& !seen.contains(config))
				elements.add(config);

		appendDiscoveredCloudWatchServers(elements);

		return elements.toArray();
	}

	@Override
	public boolean isModifiable()
	{
		// Always false, so buttons tied to this table stay disabled through `updateEnableState`.
		return false;
	}
}

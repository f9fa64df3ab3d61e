/*
 * Compares cloud datacenters by provider, then region name, then region id, each by its own
 * compareTo; a later key is consulted only when every earlier one ties.
 */
package com.webperfcenter.trainer.controller.engines;

import java.util.Comparator;

/**
 * Orders datacenters by provider, then by region name, then by region id.
 */
public class DatacenterComparator implements Comparator<CloudDatacenter> {

	@Override
	public int compare(CloudDatacenter a, CloudDatacenter b) {
		int result = a.getProvider().compareTo(b.getProvider());
		if (result == 0)
			result = a.getRegionName().compareTo(b.getRegionName());
		if (result == 0)
			result = a.getRegionId().compareTo(b.getRegionId());
		return result;
	}
}

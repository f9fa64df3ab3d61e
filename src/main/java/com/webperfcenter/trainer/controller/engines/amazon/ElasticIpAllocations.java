/*
 * Counts the addresses in a list that no instance holds, and builds the localized message for a
 * region that has fewer than it needs.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import java.util.List;

import com.dalvinia.cloud.abstraction.Ec2Operations.ElasticIpInfo;
import com.webperfcenter.util.TextFactory;

/**
 * Counts the Elastic IP addresses engines can take.
 */
public class ElasticIpAllocations {

	private ElasticIpAllocations() {
	}

	/** The number of addresses not associated with an instance. */
	public static int freeCount(List<ElasticIpInfo> addresses) {
		// An empty list gives 0; three addresses of which one is associated give 2.
		int free = 0;
		for (ElasticIpInfo address : addresses)
			if (address.isFree())
				free++;
		return free;
	}

	public static String notEnoughMessage(String region, int needed, int free) {
		// needed and free are boxed and follow region in the text's placeholders.
		return TextFactory.getText("ElasticIpAllocations.not_enough", region, Integer.valueOf(needed), Integer.valueOf(free));
	}
}

package com.dalvinia.cloud.abstraction;

/**
 * The Azure Resource Manager calls the account dialog makes.
 */
public interface AzureResourceManagerOperations {

	/** True when the service principal can read the subscription. */
	boolean subscriptionAccessible() throws Exception;

	/** True when the region is enabled for the subscription. */
	boolean regionEnabled(String region_id) throws Exception;
}

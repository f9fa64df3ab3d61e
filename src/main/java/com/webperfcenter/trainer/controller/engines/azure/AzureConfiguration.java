/*
 * Holds the settings of an Azure subscription that engines launch in: service principal
 * credentials, the subscription id and a region, all kept under string keys through the base
 * class's get and set. The region is stored as its Azure id and is turned back into an AzureRegion
 * on each read. The account produces its datacenter description and a launcher for a number of
 * engines.
 */
package com.webperfcenter.trainer.controller.engines.azure;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudDatacenter;
import com.webperfcenter.trainer.controller.engines.CloudEngineLauncher;

/**
 * A Microsoft Azure subscription to launch engines in, reached through a service principal.
 */
public class AzureConfiguration extends CloudAccountConfiguration {

	public static final String TYPE_KEY = "azure";

	public AzureConfiguration() {
		// A new account starts in East US, so the "region" key is always set unless it is changed
		// later.
		setRegion(AzureRegion.EAST_US);
	}

	/** True when every field a service principal sign-in needs is filled. */
	public static boolean hasRequiredCredentials(String name, String tenant, String client, String secret, String subscription) {
		// A value made only of whitespace counts as missing, just like null. For example, a secret
		// of "  " gives false.
		for (String value : new String[] { name, tenant, client, secret, subscription })
			if (value == null || value.trim().isEmpty())
				return false;
		return true;
	}

	@Override
	protected String getTypeKey() {
		return TYPE_KEY;
	}

	@Override
	public CloudDatacenter getDatacenter() {
		AzureRegion region = getRegion();
		// The datacenter is built from the current region each time, so a changed region shows up
		// at once.
		return new CloudDatacenter(TYPE_KEY, region.getId(), region.getDisplayName());
	}

	public String getTenantId() {
		return get("tenant");
	}

	public void setTenantId(String value) {
		set("tenant", value);
	}

	public String getClientId() {
		return get("client");
	}

	public void setClientId(String value) {
		set("client", value);
	}

	public String getClientSecret() {
		return get("secret");
	}

	public void setClientSecret(String value) {
		set("secret", value);
	}

	public String getSubscriptionId() {
		return get("subscription");
	}

	public void setSubscriptionId(String value) {
		set("subscription", value);
	}

	public AzureRegion getRegion() {
		// An unset or unknown stored id falls back to East US, so this never returns null.
		AzureRegion region = AzureRegion.forId(get("region"));
		return region == null ? AzureRegion.EAST_US : region;
	}

	public void setRegion(AzureRegion region) {
		set("region", region.getId());
	}

	/**
	 * Only this account, the recipe provider and the engine count reach the launcher.
	 */
	public CloudEngineLauncher createCloudEngineLauncher(Object recipe_provider, int engines, Object options) {
		return new CloudEngineLauncher(this, recipe_provider, engines);
	}
}

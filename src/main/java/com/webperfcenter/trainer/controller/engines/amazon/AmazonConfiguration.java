/*
 * Keeps an EC2 account's settings as strings under fixed keys, through get and set. The region is
 * stored by its AWS identifier and mapped back through AmazonRegion. getRegion falls back to
 * US_EAST_1, so it never returns null. getDatacenter and createConnection build from the settings
 * current at the call. createCloudEngineLauncher hands the account, recipe provider and engine
 * count to a CloudEngineLauncher.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudDatacenter;
import com.webperfcenter.trainer.controller.engines.CloudEngineLauncher;

/**
 * An Amazon EC2 account to launch engines in: its keys, region, key pair, VPC and subnet.
 */
public class AmazonConfiguration extends CloudAccountConfiguration {

	public static final String TYPE_KEY = "amazon";

	public AmazonConfiguration() {
		// A new account starts in us-east-1, so the region key holds a value from the start.
		setRegion(AmazonRegion.US_EAST_1);
	}

	/** A temporary account, e.g. to verify keys before they are saved. */
	public AmazonConfiguration(String access_key_id, String secret_key, AmazonRegion region) {
		setAccessKeyId(access_key_id);
		setSecretKey(secret_key);
		// The region must not be null, since setRegion reads its identifier.
		setRegion(region);
	}

	@Override
	protected String getTypeKey() {
		return TYPE_KEY;
	}

	@Override
	public CloudDatacenter getDatacenter() {
		AmazonRegion region = getRegion();
		// Built anew on each call from the current region; EU_WEST_1, for example, gives
		// "eu-west-1" and "EU (Ireland)".
		return new CloudDatacenter(TYPE_KEY, region.getAWSRegionIdentifier(), region.getName());
	}

	public String getAccessKeyId() {
		return get("access_key");
	}

	public void setAccessKeyId(String value) {
		set("access_key", value);
	}

	public String getSecretKey() {
		return get("secret_key");
	}

	public void setSecretKey(String value) {
		set("secret_key", value);
	}

	public AmazonRegion getRegion() {
		AmazonRegion region = AmazonRegion.forIdentifier(get("region"));
		// A missing or unknown stored identifier falls back to US_EAST_1.
		return region == null ? AmazonRegion.US_EAST_1 : region;
	}

	public void setRegion(AmazonRegion region) {
		set("region", region.getAWSRegionIdentifier());
	}

	/** The name of the EC2 key pair the engines are launched with. */
	public String getSecurityKey() {
		return get("key_pair");
	}

	public void setSecurityKey(String value) {
		set("key_pair", value);
	}

	/** The VPC to launch in; empty for the default VPC. */
	public String getVpcId() {
		return get("vpc");
	}

	public void setVpcId(String value) {
		set("vpc", value);
	}

	/** The subnet to launch in; empty for the default subnet. */
	public String getSubnetId() {
		return get("subnet");
	}

	public void setSubnetId(String value) {
		set("subnet", value);
	}

	/** A connection to EC2 with this account's keys and region. */
	public Object createConnection() {
		return new AmazonConnection(this);
	}

	public CloudEngineLauncher createCloudEngineLauncher(Object recipe_provider, int engines, Object options) {
		return new CloudEngineLauncher(this, recipe_provider, engines);
	}
}

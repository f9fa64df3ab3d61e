/*
 * Holds a monitoring account's settings as strings, read and written through get and set under
 * fixed keys. List settings are kept as one comma-joined string and split again on reading. Since
 * getDatacenter returns null, the account offers no place to launch engines.
 */
package com.webperfcenter.trainer.controller.engines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An Amazon account whose EC2 instances and RDS databases are watched through CloudWatch: its keys,
 * an optional role to assume (with its external id), the regions to look in and the instances
 * chosen.
 */
public class MonitoringAccountConfiguration extends CloudAccountConfiguration {

	public static final String TYPE_KEY = "monitoring";

	@Override
	protected String getTypeKey() {
		return TYPE_KEY;
	}

	/** Monitoring accounts launch no engines. */
	@Override
	public CloudDatacenter getDatacenter() {
		return null;
	}

	public String getAccessKeyId() {
		return get("access_key");
	}

	public void setAccessKeyId(String value) {
		set("access_key", value);
	}

	public String getSecretAccessKey() {
		return get("secret_key");
	}

	public void setSecretAccessKey(String value) {
		set("secret_key", value);
	}

	public String getRoleArn() {
		return get("role_arn");
	}

	public void setRoleArn(String value) {
		set("role_arn", value);
	}

	public String getExternalId() {
		return get("external_id");
	}

	public void setExternalId(String value) {
		set("external_id", value);
	}

	/** The AWS identifiers of the regions to look in. */
	public List<String> getRegions() {
		return split(get("regions"));
	}

	/**
	 * Joins with commas, e.g. [us-east-1, eu-west-1] becomes "us-east-1,eu-west-1". An empty list
	 * stores an empty string, which split turns back into an empty list.
	 */
	public void setRegions(List<String> regions) {
		set("regions", String.join(",", regions));
	}

	/** The instances the user chose to monitor. */
	public List<String> getSelectedInstanceIds() {
		return split(get("instances"));
	}

	private static List<String> split(String value) {
		// An empty string gives an empty list instead of the one-element [""] that String.split
		// would return. "a,b" gives [a, b], and "a," gives [a] because split drops trailing empty
		// parts. The list is a fresh ArrayList the caller may change.
		return value.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(value.split(",")));
	}
}

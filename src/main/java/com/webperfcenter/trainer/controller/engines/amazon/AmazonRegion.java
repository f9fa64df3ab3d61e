/*
 * Lists each region with a display name and its AWS identifier. The identifier is what account
 * settings store, and forIdentifier maps it back to a constant.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

/**
 * The Amazon Web Services regions an account can launch engines in or monitor.
 */
public enum AmazonRegion {
	/**
	 * The region AmazonConfiguration starts with and falls back to.
	 */
	US_EAST_1("US East (N. Virginia)", "us-east-1"),
	US_EAST_2("US East (Ohio)", "us-east-2"),
	US_WEST_1("US West (N. California)", "us-west-1"),
	US_WEST_2("US West (Oregon)", "us-west-2"),
	CA_CENTRAL_1("Canada (Central)", "ca-central-1"),
	SA_EAST_1("South America (Sao Paulo)", "sa-east-1"),
	EU_WEST_1("EU (Ireland)", "eu-west-1"),
	EU_WEST_2("EU (London)", "eu-west-2"),
	EU_WEST_3("EU (Paris)", "eu-west-3"),
	EU_CENTRAL_1("EU (Frankfurt)", "eu-central-1"),
	EU_NORTH_1("EU (Stockholm)", "eu-north-1"),
	AP_NORTHEAST_1("Asia Pacific (Tokyo)", "ap-northeast-1"),
	AP_NORTHEAST_2("Asia Pacific (Seoul)", "ap-northeast-2"),
	AP_SOUTHEAST_1("Asia Pacific (Singapore)", "ap-southeast-1"),
	AP_SOUTHEAST_2("Asia Pacific (Sydney)", "ap-southeast-2"),
	AP_SOUTH_1("Asia Pacific (Mumbai)", "ap-south-1");

	AmazonRegion(String name, String identifier) {
		_name = name;
		_identifier = identifier;
	}

	public String getName() {
		return _name;
	}

	/** The region's identifier in the AWS APIs, e.g. us-east-1. */
	public String getAWSRegionIdentifier() {
		return _identifier;
	}

	/** The region with the given AWS identifier, or null. */
	public static AmazonRegion forIdentifier(String identifier) {
		// A linear search over values() with a case-sensitive match. "eu-west-3" gives EU_WEST_3,
		// while "EU-WEST-3", null or an unlisted identifier matches nothing and yields null.
		for (AmazonRegion region : values())
			if (region._identifier.equals(identifier))
				return region;
		return null;
	}

	private final String _name;
	private final String _identifier;
}

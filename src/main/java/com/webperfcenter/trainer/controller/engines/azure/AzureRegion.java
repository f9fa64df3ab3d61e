/*
 * Lists the Azure regions on offer, each with a display name for people and the lowercase id the
 * Azure APIs use. The id is the form that is stored, and forId turns it back into the enum.
 */
package com.webperfcenter.trainer.controller.engines.azure;

/**
 * The Microsoft Azure regions an account can launch engines in.
 */
public enum AzureRegion {
	EAST_US("East US", "eastus"),
	EAST_US_2("East US 2", "eastus2"),
	CENTRAL_US("Central US", "centralus"),
	WEST_US("West US", "westus"),
	WEST_US_2("West US 2", "westus2"),
	CANADA_CENTRAL("Canada Central", "canadacentral"),
	BRAZIL_SOUTH("Brazil South", "brazilsouth"),
	NORTH_EUROPE("North Europe", "northeurope"),
	WEST_EUROPE("West Europe", "westeurope"),
	UK_SOUTH("UK South", "uksouth"),
	FRANCE_CENTRAL("France Central", "francecentral"),
	GERMANY_WEST_CENTRAL("Germany West Central", "germanywestcentral"),
	JAPAN_EAST("Japan East", "japaneast"),
	SOUTHEAST_ASIA("Southeast Asia", "southeastasia"),
	AUSTRALIA_EAST("Australia East", "australiaeast"),
	CENTRAL_INDIA("Central India", "centralindia");

	/**
	 * Arguments come display name first, then id, which is the reverse of the accessor order in
	 * the class.
	 */
	AzureRegion(String display_name, String id) {
		_display_name = display_name;
		_id = id;
	}

	public String getDisplayName() {
		return _display_name;
	}

	/** The region's name in the Azure APIs, e.g. eastus. */
	public String getId() {
		return _id;
	}

	/** The region with the given Azure name, or null. */
	public static AzureRegion forId(String id) {
		// The scan is linear and case-sensitive: "eastus2" gives EAST_US_2, while "EastUS2" or a
		// null id gives null, because equals(null) is false.
		for (AzureRegion region : values())
			if (region._id.equals(id))
				return region;
		return null;
	}

	private final String _display_name;
	private final String _id;
}

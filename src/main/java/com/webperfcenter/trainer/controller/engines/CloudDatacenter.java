/*
 * Immutable value for a provider region. Equality, hash and text use only the provider and region
 * id, so two datacenters differing only in display name are equal.
 */
package com.webperfcenter.trainer.controller.engines;

/**
 * A region of a cloud provider, where engines are launched.
 */
public class CloudDatacenter implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public CloudDatacenter(String provider, String region_id, String region_name) {
		_provider = provider;
		_region_id = region_id;
		_region_name = region_name;
	}

	public String getProvider() {
		return _provider;
	}

	public String getRegionId() {
		return _region_id;
	}

	public String getRegionName() {
		return _region_name;
	}

	@Override
	public boolean equals(Object o) {
		// The instanceof test is false for null, so equals(null) returns false.
		if (!(o instanceof CloudDatacenter))
			return false;
		CloudDatacenter that = (CloudDatacenter) o;
		return _provider.equals(that._provider) && _region_id.equals(that._region_id);
	}

	@Override
	public int hashCode() {
		// Combines the same two fields as equals, so equal datacenters hash alike.
		return _provider.hashCode() * 31 + _region_id.hashCode();
	}

	@Override
	public String toString() {
		return _provider + ":" + _region_id;
	}

	private final String _provider;
	private final String _region_id;
	private final String _region_name;
}

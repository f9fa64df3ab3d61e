/*
 * Declares the CloudWatch operations the server views need, each keyed by a monitoring account
 * name, and two value classes for what a search returns. InstanceDescriptor describes one EC2
 * instance or RDS database found under an account. DiscoveryResult pairs the descriptors with
 * warnings that did not stop the search. All operations declare Exception, so callers must handle
 * any failure.
 */
package com.dalvinia.servers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Amazon CloudWatch monitoring for a monitoring account, as the server views use it. The plug-in
 * registers its implementation with {@link CloudWatchMonitorServiceHolder}.
 */
public interface CloudWatchMonitorService {

	/**
	 * Called with the account name before the discovery calls that use that account.
	 */
	void ensureInitialized(String account_name) throws Exception;

	void shutdownIfNoEnabledConfigs();

	/**
	 * Returns only descriptors; discoverResourcesForAccount also returns the search's warnings.
	 */
	List<InstanceDescriptor> discoverInstancesForAccount(String account_name) throws Exception;

	DiscoveryResult discoverResourcesForAccount(String account_name) throws Exception;

	/** Names the identity (account and user or role) that the account's credentials sign in as. */
	String describeCredentialsIdentity(String account_name) throws Exception;

	/** An EC2 instance or RDS database found under an account. */
	public static class InstanceDescriptor {

		/**
		 * The tags map is copied, so later changes to the caller's map are not seen; null gives an
		 * empty map.
		 */
		public InstanceDescriptor(String instance_id, String display_name, String region, String instance_type,
				String instance_state, Map<String, String> tags, String kind) {
			_instance_id = instance_id;
			_display_name = display_name;
			_region = region;
			_instance_type = instance_type;
			_instance_state = instance_state;
			// Never null, so getTags always has a map to wrap.
			_tags = tags == null ? Collections.<String, String>emptyMap() : new HashMap<String, String>(tags);
			_kind = kind;
		}

		public String getInstanceId() {
			return _instance_id;
		}

		public String getDisplayName() {
			return _display_name;
		}

		public String getRegion() {
			return _region;
		}

		/** The EC2 instance type, or the database engine of an RDS instance. */
		public String getInstanceType() {
			return _instance_type;
		}

		/** The EC2 instance state, or the status of an RDS instance. */
		public String getInstanceState() {
			return _instance_state;
		}

		public Map<String, String> getTags() {
			// Read-only view; callers cannot change a descriptor's tags.
			return Collections.unmodifiableMap(_tags);
		}

		public boolean isRds() {
			// Exact, case-sensitive match on the kind passed in; a null or other kind counts as
			// EC2 here.
			return RDS.equals(_kind);
		}

		private static final String RDS = "RDS";

		private final String _instance_id;
		private final String _display_name;
		private final String _region;
		private final String _instance_type;
		private final String _instance_state;
		private final Map<String, String> _tags;
		private final String _kind;
	}

	/** The resources found under an account, with the problems that did not stop the search. */
	public static class DiscoveryResult {

		/**
		 * Both lists are kept as given, without a copy or null check.
		 */
		public DiscoveryResult(List<InstanceDescriptor> instances, List<String> warnings) {
			_instances = instances;
			_warnings = warnings;
		}

		public List<InstanceDescriptor> getInstances() {
			return _instances;
		}

		public List<String> getWarnings() {
			return _warnings;
		}

		private final List<InstanceDescriptor> _instances;
		private final List<String> _warnings;
	}
}

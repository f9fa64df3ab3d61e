package com.dalvinia.cloud.abstraction;

import java.util.List;

/**
 * The Amazon EC2 calls the engine and account dialogs make, and the values they return.
 */
public interface Ec2Operations {

	/** The Elastic IP addresses of the account's region. */
	List<ElasticIpInfo> describeAddresses() throws Exception;

	public static class SecurityGroupInfo {

		public SecurityGroupInfo(String group_id, String group_name) {
			_group_id = group_id;
			_group_name = group_name;
		}

		public String getGroupId() {
			return _group_id;
		}

		public String getGroupName() {
			return _group_name;
		}

		private final String _group_id;
		private final String _group_name;
	}

	public static class VpcInfo {

		public VpcInfo(String vpc_id, String name) {
			_vpc_id = vpc_id;
			_name = name;
		}

		public String getVpcId() {
			return _vpc_id;
		}

		public String getDisplayName() {
			return _name == null || _name.isEmpty() ? _vpc_id : _name + " (" + _vpc_id + ")";
		}

		private final String _vpc_id;
		private final String _name;
	}

	public static class SubnetInfo {

		public SubnetInfo(String subnet_id, String name, boolean map_public_ip_on_launch) {
			_subnet_id = subnet_id;
			_name = name;
			_map_public_ip_on_launch = map_public_ip_on_launch;
		}

		public String getSubnetId() {
			return _subnet_id;
		}

		public String getDisplayName() {
			return _name == null || _name.isEmpty() ? _subnet_id : _name + " (" + _subnet_id + ")";
		}

		/** True when instances launched in the subnet get a public address. */
		public boolean isMapPublicIpOnLaunch() {
			return _map_public_ip_on_launch;
		}

		private final String _subnet_id;
		private final String _name;
		private final boolean _map_public_ip_on_launch;
	}

	public static class KeyPairInfo {

		public KeyPairInfo(String key_name) {
			_key_name = key_name;
		}

		public String getKeyName() {
			return _key_name;
		}

		private final String _key_name;
	}

	public static class AmiInfo {

		public AmiInfo(String image_id) {
			_image_id = image_id;
		}

		public String getImageId() {
			return _image_id;
		}

		private final String _image_id;
	}

	public static class Ec2Instance {

		public Ec2Instance(String instance_id, String public_ip_address) {
			_instance_id = instance_id;
			_public_ip_address = public_ip_address;
		}

		public String getInstanceId() {
			return _instance_id;
		}

		public String getPublicIpAddress() {
			return _public_ip_address;
		}

		private final String _instance_id;
		private final String _public_ip_address;
	}

	public static class ElasticIpInfo {

		public ElasticIpInfo(String public_ip, String association_id) {
			_public_ip = public_ip;
			_association_id = association_id;
		}

		/** True when the address is not associated with an instance. */
		public boolean isFree() {
			return _association_id == null || _association_id.isEmpty();
		}

		@Override
		public String toString() {
			return _public_ip;
		}

		private final String _public_ip;
		private final String _association_id;
	}

	/** Which machine images to list; made by the EC2 client of a later issue. */
	public static class ImageFilter {
	}

	/** What to launch; made by the EC2 client of a later issue. */
	public static class RunInstancesSpec {
	}

	public static class RunInstancesResult {

		public RunInstancesResult(List<Ec2Instance> instances) {
			_instances = instances;
		}

		public List<Ec2Instance> getInstances() {
			return _instances;
		}

		private final List<Ec2Instance> _instances;
	}
}

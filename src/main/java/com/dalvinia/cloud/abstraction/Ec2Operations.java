package com.dalvinia.cloud.abstraction;

import java.util.List;

/**
 * The Amazon EC2 calls the engine and account dialogs make, and the values they return.
 */
public interface Ec2Operations {

	/** The Elastic IP addresses of the account's region. */
	List<ElasticIpInfo> describeAddresses() throws Exception;

	List<VpcInfo> describeVpcs() throws Exception;

	List<SubnetInfo> describeSubnets(String vpc_id) throws Exception;

	List<KeyPairInfo> describeKeyPairs() throws Exception;

	/** The security groups of the VPC; of every VPC when the id is null or empty. */
	List<SecurityGroupInfo> describeSecurityGroups(String vpc_id) throws Exception;

	/** Creates a security group in the VPC (the default VPC when empty) that lets TCP in on the ports. */
	SecurityGroupInfo createSecurityGroup(String name, String description, String vpc_id, int... tcp_ports) throws Exception;

	/** The image of the id; fails when the region has none. */
	AmiInfo describeImage(String image_id) throws Exception;

	List<AmiInfo> describeImages(ImageFilter filter) throws Exception;

	/** The values of an attribute of the account, such as max-instances. */
	List<String> describeAccountAttribute(String name) throws Exception;

	RunInstancesResult runInstances(RunInstancesSpec spec) throws Exception;

	List<Ec2Instance> describeInstances(List<String> instance_ids) throws Exception;

	void terminateInstances(List<String> instance_ids) throws Exception;

	/** Gives the instance the Elastic IP address of the allocation. */
	void associateAddress(String allocation_id, String instance_id) throws Exception;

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
			this(image_id, null, null);
		}

		public AmiInfo(String image_id, String name, String creation_date) {
			_image_id = image_id;
			_name = name;
			_creation_date = creation_date;
		}

		public String getImageId() {
			return _image_id;
		}

		public String getName() {
			return _name;
		}

		/** When the image was made, in ISO 8601 form (sorts by time). */
		public String getCreationDate() {
			return _creation_date;
		}

		private final String _image_id;
		private final String _name;
		private final String _creation_date;
	}

	public static class Ec2Instance {

		public Ec2Instance(String instance_id, String public_ip_address) {
			this(instance_id, public_ip_address, null);
		}

		public Ec2Instance(String instance_id, String public_ip_address, String state) {
			_instance_id = instance_id;
			_public_ip_address = public_ip_address;
			_state = state;
		}

		/** The instance state: pending, running, shutting-down, terminated, stopping, stopped. */
		public String getState() {
			return _state;
		}

		public String getInstanceId() {
			return _instance_id;
		}

		public String getPublicIpAddress() {
			return _public_ip_address;
		}

		private final String _instance_id;
		private final String _public_ip_address;
		private final String _state;
	}

	public static class ElasticIpInfo {

		public ElasticIpInfo(String public_ip, String association_id) {
			this(public_ip, association_id, null);
		}

		public ElasticIpInfo(String public_ip, String association_id, String allocation_id) {
			_public_ip = public_ip;
			_association_id = association_id;
			_allocation_id = allocation_id;
		}

		public String getAllocationId() {
			return _allocation_id;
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
		private final String _allocation_id;
	}

	/** Which machine images to list: those of an owner whose name matches a pattern (* is a wildcard). */
	public static class ImageFilter {

		public ImageFilter(String owner, String name_pattern) {
			_owner = owner;
			_name_pattern = name_pattern;
		}

		public String getOwner() {
			return _owner;
		}

		public String getNamePattern() {
			return _name_pattern;
		}

		private final String _owner;
		private final String _name_pattern;
	}

	/** What to launch: count machines of an image and type, with the account's key pair, subnet and group. */
	public static class RunInstancesSpec {

		public RunInstancesSpec(String image_id, String instance_type, int count, String key_name, String subnet_id, String security_group_id,
				String user_data, String name) {
			_image_id = image_id;
			_instance_type = instance_type;
			_count = count;
			_key_name = key_name;
			_subnet_id = subnet_id;
			_security_group_id = security_group_id;
			_user_data = user_data;
			_name = name;
		}

		public String getImageId() {
			return _image_id;
		}

		public String getInstanceType() {
			return _instance_type;
		}

		public int getCount() {
			return _count;
		}

		/** Empty or null: no key pair. */
		public String getKeyName() {
			return _key_name;
		}

		/** Empty or null: the default subnet. */
		public String getSubnetId() {
			return _subnet_id;
		}

		/** Empty or null: the VPC's default group. */
		public String getSecurityGroupId() {
			return _security_group_id;
		}

		/** The text handed to the machine at start. */
		public String getUserData() {
			return _user_data;
		}

		/** The Name tag of the machines. */
		public String getName() {
			return _name;
		}

		private final String _image_id;
		private final String _instance_type;
		private final int _count;
		private final String _key_name;
		private final String _subnet_id;
		private final String _security_group_id;
		private final String _user_data;
		private final String _name;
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

package com.dalvinia.cloud;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.dalvinia.cloud.abstraction.Ec2Operations;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.AccountAttribute;
import software.amazon.awssdk.services.ec2.model.AccountAttributeValue;
import software.amazon.awssdk.services.ec2.model.Address;
import software.amazon.awssdk.services.ec2.model.CreateSecurityGroupResponse;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.IpPermission;
import software.amazon.awssdk.services.ec2.model.IpRange;
import software.amazon.awssdk.services.ec2.model.KeyPairInfo;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.ResourceType;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import software.amazon.awssdk.services.ec2.model.RunInstancesResponse;
import software.amazon.awssdk.services.ec2.model.SecurityGroup;
import software.amazon.awssdk.services.ec2.model.Subnet;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TagSpecification;
import software.amazon.awssdk.services.ec2.model.Vpc;

/**
 * The EC2 calls, made with the AWS SDK's EC2 client for an account's keys and region. The SDK finds
 * the service's address itself (the aws.endpointUrl setting or AWS_ENDPOINT_URL points it elsewhere).
 */
class SdkEc2Operations implements Ec2Operations {

	SdkEc2Operations(String access_key, String secret_key, String region) {
		_ec2 = Ec2Client.builder().region(Region.of(region))
			.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(access_key, secret_key))).build();
	}

	@Override
	public List<ElasticIpInfo> describeAddresses() {
		List<ElasticIpInfo> result = new ArrayList<ElasticIpInfo>();
		for (Address address : _ec2.describeAddresses().addresses())
			result.add(new ElasticIpInfo(address.publicIp(), address.associationId(), address.allocationId()));
		return result;
	}

	@Override
	public List<VpcInfo> describeVpcs() {
		List<VpcInfo> result = new ArrayList<VpcInfo>();
		for (Vpc vpc : _ec2.describeVpcs().vpcs())
			result.add(new VpcInfo(vpc.vpcId(), nameTag(vpc.tags())));
		return result;
	}

	@Override
	public List<SubnetInfo> describeSubnets(String vpc_id) {
		List<SubnetInfo> result = new ArrayList<SubnetInfo>();
		for (Subnet subnet : _ec2.describeSubnets(r -> r.filters(filter("vpc-id", vpc_id))).subnets())
			result.add(new SubnetInfo(subnet.subnetId(), nameTag(subnet.tags()), Boolean.TRUE.equals(subnet.mapPublicIpOnLaunch())));
		return result;
	}

	@Override
	public List<KeyPairInfo> describeKeyPairs() {
		List<Ec2Operations.KeyPairInfo> result = new ArrayList<Ec2Operations.KeyPairInfo>();
		for (software.amazon.awssdk.services.ec2.model.KeyPairInfo key : _ec2.describeKeyPairs().keyPairs())
			result.add(new Ec2Operations.KeyPairInfo(key.keyName()));
		return result;
	}

	@Override
	public List<SecurityGroupInfo> describeSecurityGroups(String vpc_id) {
		List<SecurityGroupInfo> result = new ArrayList<SecurityGroupInfo>();
		List<SecurityGroup> groups = isEmpty(vpc_id) ? _ec2.describeSecurityGroups().securityGroups()
			: _ec2.describeSecurityGroups(r -> r.filters(filter("vpc-id", vpc_id))).securityGroups();
		for (SecurityGroup group : groups)
			result.add(new SecurityGroupInfo(group.groupId(), group.groupName()));
		return result;
	}

	@Override
	public SecurityGroupInfo createSecurityGroup(String name, String description, String vpc_id, int... tcp_ports) {
		CreateSecurityGroupResponse created = _ec2.createSecurityGroup(r -> r.groupName(name).description(description).vpcId(isEmpty(vpc_id) ? null : vpc_id));
		List<IpPermission> permissions = new ArrayList<IpPermission>();
		for (int port : tcp_ports)
			permissions.add(IpPermission.builder().ipProtocol("tcp").fromPort(port).toPort(port).ipRanges(IpRange.builder().cidrIp("0.0.0.0/0").build()).build());
		if (!permissions.isEmpty())
			_ec2.authorizeSecurityGroupIngress(r -> r.groupId(created.groupId()).ipPermissions(permissions));
		return new SecurityGroupInfo(created.groupId(), name);
	}

	@Override
	public AmiInfo describeImage(String image_id) {
		return toAmiInfo(_ec2.describeImages(r -> r.imageIds(image_id)).images().get(0));
	}

	@Override
	public List<AmiInfo> describeImages(ImageFilter filter) {
		List<AmiInfo> result = new ArrayList<AmiInfo>();
		for (Image image : _ec2.describeImages(r -> r.owners(filter.getOwner()).filters(filter("name", filter.getNamePattern()))).images())
			result.add(toAmiInfo(image));
		return result;
	}

	@Override
	public List<String> describeAccountAttribute(String name) {
		List<String> values = new ArrayList<String>();
		for (AccountAttribute attribute : _ec2.describeAccountAttributes(r -> r.attributeNamesWithStrings(name)).accountAttributes())
			for (AccountAttributeValue value : attribute.attributeValues())
				values.add(value.attributeValue());
		return values;
	}

	@Override
	public RunInstancesResult runInstances(RunInstancesSpec spec) {
		RunInstancesRequest.Builder request = RunInstancesRequest.builder().imageId(spec.getImageId()).instanceType(spec.getInstanceType())
			.minCount(spec.getCount()).maxCount(spec.getCount());
		if (!isEmpty(spec.getKeyName()))
			request.keyName(spec.getKeyName());
		if (!isEmpty(spec.getSubnetId()))
			request.subnetId(spec.getSubnetId());
		if (!isEmpty(spec.getSecurityGroupId()))
			request.securityGroupIds(spec.getSecurityGroupId());
		if (spec.getUserData() != null)
			request.userData(Base64.getEncoder().encodeToString(spec.getUserData().getBytes(StandardCharsets.UTF_8)));
		if (spec.getName() != null)
			request.tagSpecifications(TagSpecification.builder().resourceType(ResourceType.INSTANCE).tags(Tag.builder().key("Name").value(spec.getName()).build()).build());
		RunInstancesResponse response = _ec2.runInstances(request.build());
		List<Ec2Instance> instances = new ArrayList<Ec2Instance>();
		for (Instance instance : response.instances())
			instances.add(toEc2Instance(instance));
		return new RunInstancesResult(instances);
	}

	@Override
	public List<Ec2Instance> describeInstances(List<String> instance_ids) {
		List<Ec2Instance> result = new ArrayList<Ec2Instance>();
		for (Reservation reservation : _ec2.describeInstances(r -> r.instanceIds(instance_ids)).reservations())
			for (Instance instance : reservation.instances())
				result.add(toEc2Instance(instance));
		return result;
	}

	@Override
	public void terminateInstances(List<String> instance_ids) {
		_ec2.terminateInstances(r -> r.instanceIds(instance_ids));
	}

	@Override
	public void associateAddress(String allocation_id, String instance_id) {
		_ec2.associateAddress(r -> r.allocationId(allocation_id).instanceId(instance_id));
	}

	@Override
	public String toString() {
		return "EC2 " + _ec2.serviceClientConfiguration().region();
	}

	private static Ec2Instance toEc2Instance(Instance instance) {
		return new Ec2Instance(instance.instanceId(), instance.publicIpAddress(), instance.state() == null ? null : instance.state().nameAsString());
	}

	private static AmiInfo toAmiInfo(Image image) {
		return new AmiInfo(image.imageId(), image.name(), image.creationDate());
	}

	private static Filter filter(String name, String value) {
		return Filter.builder().name(name).values(value).build();
	}

	private static String nameTag(List<Tag> tags) {
		for (Tag tag : tags)
			if ("Name".equals(tag.key()))
				return tag.value();
		return null;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private final Ec2Client _ec2;
}

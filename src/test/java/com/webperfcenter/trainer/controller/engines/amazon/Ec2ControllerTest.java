/*
 * Checks Ec2Controller's describe and create calls against a CloudStandIn EC2 endpoint. Each call
 * takes a handler and returns something the test waits on for up to 30 seconds with get. The test
 * then reads what the Answers collector recorded. Answers implements all five handler interfaces.
 * It puts each success list in its own field and every failure into one list, so an empty failure
 * list shows that no call failed.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.cloud.abstraction.Ec2Operations.KeyPairInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.SecurityGroupInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.SubnetInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.VpcInfo;

import standin.cloud.CloudStandIn;

/** The account dialog's verify: keys, VPCs, subnets, key pairs and security groups of the stand-in. */
class Ec2ControllerTest {

	@TempDir
	Path _dir;

	@BeforeEach
	void startStandIn() throws Exception {
		_standin = CloudStandIn.start(0);
		System.setProperty("wpicore.workspace", _dir.toString());
		// Every EC2 call of the controller goes to this address.
		System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + _standin.getPort());
	}

	@AfterEach
	void stopStandIn() {
		// Cleared here although only theLoadEngineGroupIsCreatedOnceAndListed sets it.
		System.clearProperty("wpi.cloud.engine.port");
		System.clearProperty("aws.endpointUrl");
		System.clearProperty("wpicore.workspace");
		_standin.stop();
	}

	@Test
	void verifiedKeysListTheVpcsSubnetsKeyPairsAndGroups() throws Exception {
		Ec2Controller controller = new Ec2Controller(new AmazonConfiguration("AKIAEXAMPLE0000001", "made-up secret", AmazonRegion.EU_WEST_1));
		Answers answers = new Answers();

		// Each call is waited for in turn, because the subnet query needs the VPC id from the
		// first answer.
		controller.describeVpcs(answers).get(30, TimeUnit.SECONDS);
		controller.describeKeys(answers).get(30, TimeUnit.SECONDS);
		controller.describeSecurityGroups(answers).get(30, TimeUnit.SECONDS);
		controller.describeSubnets(answers._vpcs.get(0).getVpcId(), answers).get(30, TimeUnit.SECONDS);

		assertEquals(new ArrayList<Exception>(), answers._failures);
		assertEquals(1, answers._vpcs.size());
		// The server's account has one VPC with two subnets, the first mapping public IPs on
		// launch, plus a key pair and a group named default.
		assertEquals(2, answers._subnets.size());
		assertTrue(answers._subnets.get(0).isMapPublicIpOnLaunch());
		assertEquals("default", answers._keys.get(0).getKeyName());
		assertEquals("default", answers._groups.get(0).getGroupName());
	}

	@Test
	void theLoadEngineGroupIsCreatedOnceAndListed() throws Exception {
		// Set before creating, since the group's ingress is expected to open this port.
		System.setProperty("wpi.cloud.engine.port", "1100");
		Ec2Controller controller = new Ec2Controller(new AmazonConfiguration("AKIAEXAMPLE0000001", "made-up secret", AmazonRegion.US_EAST_1));
		Answers answers = new Answers();

		controller.createLoadEngineSecurityGroup(answers).get(30, TimeUnit.SECONDS);
		// The second create fails with InvalidGroup.Duplicate through the failed callback, and get
		// still returns normally. _created keeps the name from the first success.
		controller.createLoadEngineSecurityGroup(answers).get(30, TimeUnit.SECONDS);
		controller.describeSecurityGroups(answers).get(30, TimeUnit.SECONDS);

		assertEquals(Ec2Controller.LOAD_ENGINE_SECURITY_GROUP, answers._created);
		assertEquals(1, answers._failures.size());
		assertTrue(answers._failures.get(0).getMessage().startsWith("InvalidGroup.Duplicate"), answers._failures.get(0).getMessage());
		assertEquals(2, answers._groups.size());
		// The created group opens only port 1100.
		assertEquals(List.of("1100"), _standin.getIngressPorts(Ec2Controller.LOAD_ENGINE_SECURITY_GROUP));
	}

	@Test
	void rejectedKeysReachTheHandlerWithAwsMessage() throws Exception {
		Answers answers = new Answers();

		// A malformed access key is rejected as AuthFailure. The failure reaches
		// describeVpcsFailed rather than being thrown from get.
		new Ec2Controller(new AmazonConfiguration("not a key", "secret", AmazonRegion.US_EAST_1)).describeVpcs(answers).get(30, TimeUnit.SECONDS);

		assertTrue(answers._vpcs.isEmpty());
		assertFalse(answers._failures.isEmpty());
		assertTrue(answers._failures.get(0).getMessage().startsWith("AuthFailure"), answers._failures.get(0).getMessage());
	}

	/**
	 * One collector serves every handler, so the tests can share a single failure list across
	 * calls.
	 */
	private static class Answers implements Ec2Controller.DescribeVpcsHandler, Ec2Controller.DescribeSubnetsHandler, Ec2Controller.DescribeKeysHandler,
			Ec2Controller.DescribeSecurityGroupsHandler, Ec2Controller.InitializeSecurityGroupHandler {

		public void describeVpcsSucceeded(List<VpcInfo> vpcs) {
			_vpcs.addAll(vpcs);
		}

		public void describeVpcsFailed(Exception ex) {
			_failures.add(ex);
		}

		public void describeSubnetsSucceeded(List<SubnetInfo> subnets) {
			_subnets.addAll(subnets);
		}

		public void describeSubnetsFailed(Exception ex) {
			_failures.add(ex);
		}

		public void describeKeysSucceeded(List<KeyPairInfo> keys) {
			_keys.addAll(keys);
		}

		public void describeKeysFailed(Exception ex) {
			_failures.add(ex);
		}

		public void querySecurityGroupsSucceeded(List<SecurityGroupInfo> groups) {
			_groups.addAll(groups);
		}

		public void querySecurityGroupsFailed(Exception ex) {
			_failures.add(ex);
		}

		/**
		 * Keeps the last successful group name. The id is not kept.
		 */
		public void securityGroupInitializationSuccessfull(String group_name, String group_id) {
			_created = group_name;
		}

		public void securityGroupInitializationFailed(Exception ex) {
			_failures.add(ex);
		}

		final List<VpcInfo> _vpcs = new ArrayList<VpcInfo>();
		final List<SubnetInfo> _subnets = new ArrayList<SubnetInfo>();
		final List<KeyPairInfo> _keys = new ArrayList<KeyPairInfo>();
		final List<SecurityGroupInfo> _groups = new ArrayList<SecurityGroupInfo>();
		final List<Exception> _failures = new ArrayList<Exception>();
		String _created;
	}

	private CloudStandIn _standin;
}

/*
 * Runs queries against the EC2 API of one Amazon account without blocking the caller. Each public
 * method wraps its call in a Query, and run hands that to CompletableFuture.runAsync, which opens
 * a fresh EC2 client from the account's keys and region, runs the call, and passes the answer or a
 * normalized exception to the caller's handler. Handlers are therefore called on a worker thread,
 * not the caller's, and the returned future completes once the handler has returned. Some queries
 * reshape the answer first: account attributes are wrapped, images become launch recipes and
 * Elastic IPs are narrowed to the free ones.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.AwsExceptionNormalizer;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.cloud.abstraction.Ec2Operations.AmiInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.ElasticIpInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.ImageFilter;
import com.dalvinia.cloud.abstraction.Ec2Operations.KeyPairInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.RunInstancesResult;
import com.dalvinia.cloud.abstraction.Ec2Operations.RunInstancesSpec;
import com.dalvinia.cloud.abstraction.Ec2Operations.SecurityGroupInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.SubnetInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.VpcInfo;
import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;

/**
 * Runs the EC2 queries of the account and engine dialogs off the caller's thread; each answer or
 * failure goes to the handler passed in.
 */
public class Ec2Controller {

	public interface DescribeKeysHandler {
		void describeKeysSucceeded(List<KeyPairInfo> keys);

		void describeKeysFailed(Exception ex);
	}

	public interface DescribeVpcsHandler {
		void describeVpcsSucceeded(List<VpcInfo> vpcs);

		void describeVpcsFailed(Exception ex);
	}

	public interface DescribeSubnetsHandler {
		void describeSubnetsSucceeded(List<SubnetInfo> subnets);

		void describeSubnetsFailed(Exception ex);
	}

	public interface DescribeSecurityGroupsHandler {
		void querySecurityGroupsSucceeded(List<SecurityGroupInfo> groups);

		void querySecurityGroupsFailed(Exception ex);
	}

	public interface DescribeImageHandler {
		void describeImageSuccessful(AmazonAMICloudMachineLaunchRecipe image_descriptor, AmiInfo image);

		void describeImageFailed(AmazonAMICloudMachineLaunchRecipe image_descriptor, Exception ex);
	}

	public interface InitializeSecurityGroupHandler {
		void securityGroupInitializationSuccessfull(String group_name, String group_id);

		void securityGroupInitializationFailed(Exception ex);
	}

	public interface DescribeSingleAttributeHandler {
		void describeAttributeSucceeded(AccountAttributeInfo attribute);

		void describeAttributeFailed(Exception ex);
	}

	public interface DescribeLoadEngineImagesHandler {
		void describeLoadEngineImagesSuccessfull(List<AmazonAMICloudMachineLaunchRecipe> images);

		void describeLoadEngineImagesFailed(Exception ex);
	}

	public interface DescribeElasticIpsHandler {
		void queryElasticIpsSucceeded(List<ElasticIpInfo> free_addresses);

		void queryElasticIpsFailed(Exception ex);
	}

	public interface RunInstancesHandler {
		void runInstancesSuccessfull(RunInstancesSpec request, RunInstancesResult result);

		void runInstancesFailed(RunInstancesSpec request, Exception e);
	}

	/** One value of an account attribute. */
	public static class AttributeValueInfo {

		public AttributeValueInfo(String value) {
			_value = value;
		}

		public String getAttributeValue() {
			return _value;
		}

		private final String _value;
	}

	/** An attribute of the EC2 account, such as its instance limit. */
	public static class AccountAttributeInfo {

		/**
		 * Keeps the attribute's name and its values in the order EC2 returned them.
		 */
		public AccountAttributeInfo(String name, List<AttributeValueInfo> values) {
			_name = name;
			_values = values;
		}

		public List<AttributeValueInfo> getAttributeValues() {
			return _values;
		}

		private final String _name;
		private final List<AttributeValueInfo> _values;
	}

	/**
	 * The account's keys, region and VPC are read each time a query runs, not here, so a change to
	 * the account between calls reaches the next query.
	 */
	public Ec2Controller(AmazonConfiguration account) {
		_account = account;
	}

	public CompletableFuture<Void> describeKeys(final DescribeKeysHandler handler) {
		return run(new Query() {
			public void run(Ec2Operations ec2) throws Exception {
				handler.describeKeysSucceeded(ec2.describeKeyPairs());
			}

			public void failed(Exception e) {
				handler.describeKeysFailed(e);
			}
		});
	}

	public CompletableFuture<Void> describeVpcs(final DescribeVpcsHandler handler) {
		return run(new Query() {
			public void run(Ec2Operations ec2) throws Exception {
				handler.describeVpcsSucceeded(ec2.describeVpcs());
			}

			public void failed(Exception e) {
				handler.describeVpcsFailed(e);
			}
		});
	}

	public CompletableFuture<Void> describeSubnets(final String vpc_id, final DescribeSubnetsHandler handler) {
		return run(new Query() {
			public void run(Ec2Operations ec2) throws Exception {
				handler.describeSubnetsSucceeded(ec2.describeSubnets(vpc_id));
			}

			public void failed(Exception e) {
				handler.describeSubnetsFailed(e);
			}
		});
	}

	/** The security groups of the account's VPC (of every VPC while the default one is used). */
	public CompletableFuture<Void> describeSecurityGroups(final DescribeSecurityGroupsHandler handler) {
		return run(new Query() {
			public void run(Ec2Operations ec2) throws Exception {
				handler.querySecurityGroupsSucceeded(ec2.describeSecurityGroups(_account.getVpcId()));
			}

			public void failed(Exception e) {
				handler.querySecurityGroupsFailed(e);
			}
		});
	}

	public CompletableFuture<Void> describeImage(final AmazonAMICloudMachineLaunchRecipe image, final DescribeImageHandler handler) {
		return run(new Query() {
			public void run(Ec2Operations ec2) throws Exception {
				// The recipe asked about goes back to the handler with the answer or the failure,
				// so one handler serving several images can tell which one a result belongs to.
				handler.describeImageSuccessful(image, ec2.describeImage(image.getId()));
			}

			public void failed(Exception e) {
				handler.describeImageFailed(image, e);
			}
		});
	}

	/** Creates the group the load engines run in, open to the controller on the engine's port. */
	public CompletableFuture<Void> createLoadEngineSecurityGroup(final InitializeSecurityGroupHandler handler) {
		return run(new Query() {
			public void run(Ec2Operations ec2) throws Exception {
				// The group is opened on the same port that launched engines are told in their
				// user data and that the controller connects on, so it covers only the port in
				// effect when it was created.
				SecurityGroupInfo group = ec2.createSecurityGroup(LOAD_ENGINE_SECURITY_GROUP, "Load engines, reached by the controller",
					_account.getVpcId(), CloudEngineConfiguration.getEnginePort());
				handler.securityGroupInitializationSuccessfull(group.getGroupName(), group.getGroupId());
			}

			public void failed(Exception e) {
				handler.securityGroupInitializationFailed(e);
			}
		});
	}

	public CompletableFuture<Void> getAccountMaxInstances(final DescribeSingleAttributeHandler handler) {
		return run(new Query() {
			public void run(Ec2Operations ec2) throws Exception {
				List<AttributeValueInfo> values = new ArrayList<AttributeValueInfo>();
				// Each string value EC2 gives for the max-instances attribute is wrapped in order;
				// an empty answer still reaches the handler, as an attribute with no values.
				for (String value : ec2.describeAccountAttribute(MAX_INSTANCES))
					values.add(new AttributeValueInfo(value));
				handler.describeAttributeSucceeded(new AccountAttributeInfo(MAX_INSTANCES, values));
			}

			public void failed(Exception e) {
				handler.describeAttributeFailed(e);
			}
		});
	}

	/** The images of the filter, as launch recipes of the account. */
	public CompletableFuture<Void> describeLoadEngineImages(final ImageFilter filter, final DescribeLoadEngineImagesHandler handler) {
		return run(new Query() {
			public void run(Ec2Operations ec2) throws Exception {
				List<AmazonAMICloudMachineLaunchRecipe> recipes = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
				for (AmiInfo image : ec2.describeImages(filter)) {
					// Each recipe carries only the account's internal id, the image id and the
					// image name; its other fields stay at their defaults.
					AmazonAMICloudMachineLaunchRecipe recipe = new AmazonAMICloudMachineLaunchRecipe(_account.getInternalId());
					recipe.setId(image.getImageId());
					recipe.setName(image.getName());
					recipes.add(recipe);
				}
				handler.describeLoadEngineImagesSuccessfull(recipes);
			}

			public void failed(Exception e) {
				handler.describeLoadEngineImagesFailed(e);
			}
		});
	}

	/** The Elastic IP addresses of the region that no instance holds. */
	public CompletableFuture<Void> describeAvailableElasticIps(final DescribeElasticIpsHandler handler) {
		return run(new Query() {
			public void run(Ec2Operations ec2) throws Exception {
				List<ElasticIpInfo> free = new ArrayList<ElasticIpInfo>();
				// Uses the same free-address test the launcher applies when it attaches addresses,
				// so the count shown here matches what a launch can hand out.
				for (ElasticIpInfo address : ec2.describeAddresses())
					if (address.isFree())
						free.add(address);
				handler.queryElasticIpsSucceeded(free);
			}

			public void failed(Exception e) {
				handler.queryElasticIpsFailed(e);
			}
		});
	}

	private interface Query {
		void run(Ec2Operations ec2) throws Exception;

		void failed(Exception e);
	}

	/**
	 * Runs the query with the account's EC2 client on a worker thread; a failure goes to the
	 * handler in the user's terms.
	 */
	private CompletableFuture<Void> run(final Query query) {
		// runAsync without an executor runs the query on the common fork-join pool.
		return CompletableFuture.runAsync(new Runnable() {
			public void run() {
				// A new client per query, closed only after the handler has returned.
				try (Ec2Operations ec2 = AwsServiceFactory.createEc2Operations(_account.getAccessKeyId(), _account.getSecretKey(),
						_account.getRegion().getAWSRegionIdentifier())) {
					// The handler's success method runs inside the try, so if it throws, its
					// failure method is called as well with that exception.
					query.run(ec2);
				} catch (Exception e) {
					// Only exceptions are caught: every caught failure still completes the future
					// normally, while an Error or a throw from the failure method completes it
					// exceptionally.
					query.failed(AwsExceptionNormalizer.normalizeException(e));
				}
			}
		});
	}

	/** The name of the security group load engines are launched in. */
	public static final String LOAD_ENGINE_SECURITY_GROUP = "WPLoadEngine";
	private static final String MAX_INSTANCES = "max-instances";

	private final AmazonConfiguration _account;
}

package com.webperfcenter.trainer.controller.engines.amazon;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.dalvinia.cloud.AwsServiceFactory;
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

	public Ec2Controller(AmazonConfiguration account) {
		_account = account;
	}

	public CompletableFuture<Void> describeKeys(final DescribeKeysHandler handler) {
		return run(new Failure() {
			public void failed(Exception e) {
				handler.describeKeysFailed(e);
			}
		});
	}

	public CompletableFuture<Void> describeVpcs(final DescribeVpcsHandler handler) {
		return run(new Failure() {
			public void failed(Exception e) {
				handler.describeVpcsFailed(e);
			}
		});
	}

	public CompletableFuture<Void> describeSubnets(String vpc_id, final DescribeSubnetsHandler handler) {
		return run(new Failure() {
			public void failed(Exception e) {
				handler.describeSubnetsFailed(e);
			}
		});
	}

	public CompletableFuture<Void> describeSecurityGroups(final DescribeSecurityGroupsHandler handler) {
		return run(new Failure() {
			public void failed(Exception e) {
				handler.querySecurityGroupsFailed(e);
			}
		});
	}

	public CompletableFuture<Void> describeImage(final AmazonAMICloudMachineLaunchRecipe image, final DescribeImageHandler handler) {
		return run(new Failure() {
			public void failed(Exception e) {
				handler.describeImageFailed(image, e);
			}
		});
	}

	public CompletableFuture<Void> createLoadEngineSecurityGroup(final InitializeSecurityGroupHandler handler) {
		return run(new Failure() {
			public void failed(Exception e) {
				handler.securityGroupInitializationFailed(e);
			}
		});
	}

	public CompletableFuture<Void> getAccountMaxInstances(final DescribeSingleAttributeHandler handler) {
		return run(new Failure() {
			public void failed(Exception e) {
				handler.describeAttributeFailed(e);
			}
		});
	}

	public CompletableFuture<Void> describeLoadEngineImages(ImageFilter filter, final DescribeLoadEngineImagesHandler handler) {
		return run(new Failure() {
			public void failed(Exception e) {
				handler.describeLoadEngineImagesFailed(e);
			}
		});
	}

	public CompletableFuture<Void> describeAvailableElasticIps(final DescribeElasticIpsHandler handler) {
		return run(new Failure() {
			public void failed(Exception e) {
				handler.queryElasticIpsFailed(e);
			}
		});
	}

	private interface Failure {
		void failed(Exception e);
	}

	/**
	 * Opens the account's EC2 client on a worker thread. The client is not part of this build
	 * (AwsServiceFactory throws UnsupportedOperationException), so the handler hears of that failure.
	 */
	private CompletableFuture<Void> run(final Failure failure) {
		return CompletableFuture.runAsync(new Runnable() {
			public void run() {
				try {
					Ec2Operations ec2 = AwsServiceFactory.createEc2Operations(_account.getAccessKeyId(), _account.getSecretKey(),
						_account.getRegion().getAWSRegionIdentifier());
					failure.failed(new UnsupportedOperationException("The EC2 query of " + ec2 + " is not part of this build"));
				} catch (Exception e) {
					failure.failed(e);
				}
			}
		});
	}

	private final AmazonConfiguration _account;
}

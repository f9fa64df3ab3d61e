package com.dalvinia.cloud;

import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations;
import com.dalvinia.cloud.abstraction.AzureServicePrincipalCredentials;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.cloud.abstraction.S3Operations;

/**
 * Creates the clients of the cloud providers' services.
 * The clients call the providers, which this build does not do: each method throws
 * UnsupportedOperationException (left to the issue that adds the cloud providers).
 */
public class AwsServiceFactory {

	private AwsServiceFactory() {
	}

	public static Ec2Operations createEc2Operations(String access_key, String secret_key, String region) {
		throw unsupported("Amazon EC2 in " + region);
	}

	public static S3Operations createS3Operations(String access_key, String secret_key, String region) {
		throw unsupported("Amazon S3 in " + region);
	}

	public static AzureResourceManagerOperations createAzureResourceManagerOperations(AzureServicePrincipalCredentials credentials) {
		throw unsupported("Azure Resource Manager for subscription " + credentials.getSubscriptionId());
	}

	private static UnsupportedOperationException unsupported(String service) {
		return new UnsupportedOperationException("Calling " + service + " is not part of this build");
	}
}

package com.dalvinia.cloud;

import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations;
import com.dalvinia.cloud.abstraction.AzureServicePrincipalCredentials;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.cloud.abstraction.S3Operations;

/**
 * Creates the clients of the cloud providers' services. Amazon's are the AWS SDK's, which find the
 * service's address themselves (the aws.endpointUrl setting or AWS_ENDPOINT_URL points them
 * elsewhere); Azure's calls its REST API (the wpi.azure.*.endpoint settings name it).
 * S3 uploads are not part of the cloud engines and still throw UnsupportedOperationException.
 */
public class AwsServiceFactory {

	private AwsServiceFactory() {
	}

	public static Ec2Operations createEc2Operations(String access_key, String secret_key, String region) {
		return new SdkEc2Operations(access_key, secret_key, region);
	}

	public static S3Operations createS3Operations(String access_key, String secret_key, String region) {
		throw unsupported("Amazon S3 in " + region);
	}

	public static AzureResourceManagerOperations createAzureResourceManagerOperations(AzureServicePrincipalCredentials credentials) {
		return new AzureRestOperations(credentials);
	}

	private static UnsupportedOperationException unsupported(String service) {
		return new UnsupportedOperationException("Calling " + service + " is not part of this build");
	}
}

/*
 * Uploads files to S3. Each upload builds a fresh SDK S3Client from the keys and region kept at
 * construction, and try-with-resources closes that client when the upload ends. The endpoint
 * override is checked at every upload, so a setting changed between uploads takes effect on the
 * next one.
 */
package com.dalvinia.cloud;

import java.io.File;

import com.dalvinia.cloud.abstraction.S3Operations;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * The S3 calls, made with the AWS SDK's S3 client for an account's keys and region. The SDK finds the
 * service's address itself; where the aws.endpointUrl setting or AWS_ENDPOINT_URL points it elsewhere,
 * the bucket is named in the path (http://host/bucket/key), as that server has no host name per bucket.
 */
class SdkS3Operations implements S3Operations {

	SdkS3Operations(String access_key, String secret_key, String region) {
		_credentials = StaticCredentialsProvider.create(AwsBasicCredentials.create(access_key, secret_key));
		_region = Region.of(region);
	}

	@Override
	public void putObject(String bucket, String key, File file) {
		// Path-style addressing is forced only when an override is present, either in the system
		// property or in the environment variable; otherwise the SDK's default addressing applies.
		boolean endpoint_set = System.getProperty("aws.endpointUrl") != null || System.getenv("AWS_ENDPOINT_URL") != null;
		try (S3Client s3 = S3Client.builder().region(_region).credentialsProvider(_credentials).forcePathStyle(endpoint_set).build()) {
			s3.putObject(r -> r.bucket(bucket).key(key), RequestBody.fromFile(file));
		}
	}

	private final StaticCredentialsProvider _credentials;
	private final Region _region;
}

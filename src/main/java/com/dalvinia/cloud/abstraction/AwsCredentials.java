/*
 * Holds an access key and a secret key, fixed at construction and read back through the getters,
 * with no check on either value.
 */
package com.dalvinia.cloud.abstraction;

/**
 * An AWS access key pair.
 */
public class AwsCredentials {

	public AwsCredentials(String access_key, String secret_key) {
		_access_key = access_key;
		_secret_key = secret_key;
	}

	public String getAccessKey() {
		return _access_key;
	}

	public String getSecretKey() {
		return _secret_key;
	}

	private final String _access_key;
	private final String _secret_key;
}

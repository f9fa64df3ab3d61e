/*
 * Holds the four values a service principal login needs: the tenant id, client id, client secret
 * and subscription id. They are fixed at construction and read back through the getters, with no
 * check on any of them.
 */
package com.dalvinia.cloud.abstraction;

/**
 * The service principal an Azure subscription is reached with.
 */
public class AzureServicePrincipalCredentials {

	public AzureServicePrincipalCredentials(String tenant_id, String client_id, String client_secret, String subscription_id) {
		_tenant_id = tenant_id;
		_client_id = client_id;
		_client_secret = client_secret;
		_subscription_id = subscription_id;
	}

	public String getTenantId() {
		return _tenant_id;
	}

	public String getClientId() {
		return _client_id;
	}

	public String getClientSecret() {
		return _client_secret;
	}

	public String getSubscriptionId() {
		return _subscription_id;
	}

	private final String _tenant_id;
	private final String _client_id;
	private final String _client_secret;
	private final String _subscription_id;
}

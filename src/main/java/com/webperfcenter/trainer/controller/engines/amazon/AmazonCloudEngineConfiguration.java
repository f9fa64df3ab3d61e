/*
 * An engine on an EC2 instance, known by its account, instance id and the public IP the instance
 * had when the configuration was made. store writes account, instance and IP under a prefix. read
 * rebuilds the configuration for an account the caller has already resolved.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import java.util.Properties;

import com.dalvinia.cloud.abstraction.Ec2Operations.Ec2Instance;
import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;

/**
 * An engine on an EC2 instance.
 */
public class AmazonCloudEngineConfiguration extends CloudEngineConfiguration {

	public AmazonCloudEngineConfiguration(AmazonEngineIdentifier identifier, Ec2Instance instance, Object options) {
		// The account is reached through the identifier's connection, so the identifier must carry
		// one.
		super(identifier.getConnection().getAccount(), identifier.getInstanceId());
		_public_ip_address = instance.getPublicIpAddress();
	}

	/** The engine stored under the prefix, of the given account. */
	public static AmazonCloudEngineConfiguration read(AmazonConfiguration account, Properties props, String prefix) {
		String instance_id = props.getProperty(prefix + "instance");
		// Wraps the stored id and IP in a fresh Ec2Instance and connection; a missing "ip" gives a
		// null address.
		return new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(instance_id, new AmazonConnection(account)),
			new Ec2Instance(instance_id, props.getProperty(prefix + "ip")), null);
	}

	@Override
	public String getPublicIpAddress() {
		return _public_ip_address;
	}

	@Override
	protected String getTypeKey() {
		return AmazonConfiguration.TYPE_KEY;
	}

	@Override
	protected void store(Properties props, String prefix) {
		props.setProperty(prefix + "account", getAccount().getInternalId());
		props.setProperty(prefix + "instance", getInstanceId());
		// Skipped when null, so a later read again yields a null address instead of a stored
		// string.
		if (_public_ip_address != null)
			props.setProperty(prefix + "ip", _public_ip_address);
	}

	private final String _public_ip_address;
}

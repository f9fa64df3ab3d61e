/*
 * Describes one engine running on an Azure virtual machine: its owning account, the VM id and its
 * public IP address. read and store are a pair of operations over one Properties prefix, with the
 * keys "instance" and "ip".
 */
package com.webperfcenter.trainer.controller.engines.azure;

import java.util.Properties;

import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;

/**
 * An engine on an Azure virtual machine.
 */
public class AzureCloudEngineConfiguration extends CloudEngineConfiguration {

	public AzureCloudEngineConfiguration(AzureConfiguration account, String vm_id, String public_ip_address) {
		super(account, vm_id);
		_public_ip_address = public_ip_address;
	}

	/** The engine stored under the prefix, of the given account. */
	public static AzureCloudEngineConfiguration read(AzureConfiguration account, Properties props, String prefix) {
		// The account is not read from the properties; the caller passes it in. A missing "ip" key
		// gives a null address.
		return new AzureCloudEngineConfiguration(account, props.getProperty(prefix + "instance"), props.getProperty(prefix + "ip"));
	}

	@Override
	public String getPublicIpAddress() {
		return _public_ip_address;
	}

	@Override
	protected String getTypeKey() {
		return AzureConfiguration.TYPE_KEY;
	}

	@Override
	protected void store(Properties props, String prefix) {
		// The account's internal id is written so that a later reader can find the account and
		// pass it to read.
		props.setProperty(prefix + "account", getAccount().getInternalId());
		props.setProperty(prefix + "instance", getInstanceId());
		// With no address, "ip" is not written, so read gives null again.
		if (_public_ip_address != null)
			props.setProperty(prefix + "ip", _public_ip_address);
	}

	private final String _public_ip_address;
}

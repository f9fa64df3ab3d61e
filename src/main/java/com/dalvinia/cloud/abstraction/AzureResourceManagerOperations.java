/*
 * Declares the Azure Resource Manager calls the program makes, each of which may throw any
 * exception, together with the value describing a created virtual machine. Deletion works by name
 * alone, so the name passed to createVirtualMachine is the handle a caller must keep in order to
 * delete the machine later.
 */
package com.dalvinia.cloud.abstraction;

/**
 * The Azure Resource Manager calls the account dialog and the engine launcher make.
 */
public interface AzureResourceManagerOperations {

	/** True when the service principal can read the subscription. */
	boolean subscriptionAccessible() throws Exception;

	/** True when the region is enabled for the subscription. */
	boolean regionEnabled(String region_id) throws Exception;

	/**
	 * Creates a virtual machine of the image (publisher:offer:sku:version) and size in the region,
	 * with its network interface and public address, and waits until it is provisioned.
	 */
	VirtualMachineInfo createVirtualMachine(String region_id, String name, String image, String size, String custom_data) throws Exception;

	/** Deletes the virtual machine of the name with its network interface and public address. */
	void deleteVirtualMachine(String name) throws Exception;

	/** A virtual machine made by {@link #createVirtualMachine}. */
	public static class VirtualMachineInfo {

		/**
		 * An immutable pair of the machine's name and its public IP address, both stored here as
		 * given.
		 */
		public VirtualMachineInfo(String name, String public_ip_address) {
			_name = name;
			_public_ip_address = public_ip_address;
		}

		public String getName() {
			return _name;
		}

		public String getPublicIpAddress() {
			return _public_ip_address;
		}

		private final String _name;
		private final String _public_ip_address;
	}
}

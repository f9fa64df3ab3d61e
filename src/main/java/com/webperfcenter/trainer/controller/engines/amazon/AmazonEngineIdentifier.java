/*
 * Pairs an EC2 instance id with the connection of its account, both fixed at construction;
 * AmazonCloudEngineConfiguration takes its account and instance id from it.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

/**
 * Names an EC2 instance running an engine, with the connection of its account.
 */
public class AmazonEngineIdentifier {

	public AmazonEngineIdentifier(String instance_id, AmazonConnection connection) {
		_instance_id = instance_id;
		_connection = connection;
	}

	public String getInstanceId() {
		return _instance_id;
	}

	public AmazonConnection getConnection() {
		return _connection;
	}

	private final String _instance_id;
	private final AmazonConnection _connection;
}

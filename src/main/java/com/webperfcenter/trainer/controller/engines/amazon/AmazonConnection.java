/*
 * Holds the account an EC2 connection belongs to and gives it back; only code in this package can
 * create one.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

/**
 * The EC2 connection of an Amazon account, shared by the engines launched together.
 */
public class AmazonConnection {

	AmazonConnection(AmazonConfiguration account) {
		_account = account;
	}

	public AmazonConfiguration getAccount() {
		return _account;
	}

	private final AmazonConfiguration _account;
}

package com.webperfcenter.trainer.controller.engines;

/**
 * Launches engines in a cloud account from a machine launch recipe.
 */
public class CloudEngineLauncher {

	public CloudEngineLauncher(CloudAccountConfiguration account, Object recipe_provider, int engines) {
		_account = account;
		_recipe_provider = recipe_provider;
		_engines = engines;
	}

	/**
	 * @param register true to register the launched engines as engine configurations
	 * @throws UnsupportedOperationException always: launching machines calls the cloud provider, which
	 *         this build does not do (left to the issue that adds the cloud providers).
	 */
	public void launchEngines(boolean register) throws Exception {
		throw new UnsupportedOperationException("Launching " + _engines + " engines in " + _account.getDisplayName()
			+ " from " + _recipe_provider + " needs the cloud provider's API, which this build does not call");
	}

	private final CloudAccountConfiguration _account;
	private final Object _recipe_provider;
	private final int _engines;
}

/*
 * Turns the inherited simulation's verdict into a progress step. configure must have run first;
 * otherwise the configuration flag is still false and the check passes.
 */
package com.webperfcenter.trainer.model.engines;

import com.dalvinia.util.progress.ConcurrentStepProgressListener;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;

/**
 * Checks before a load test that the cloud part of its engine assignment can be carried out:
 * every datacenter named has an account.
 */
public class CloudEngineConfigurationValidator extends EngineAssignmentSimulator {

	public CloudEngineConfigurationValidator(LoadProfile profile) {
		super(profile);
	}

	public void awaitCompletion(ConcurrentStepProgressListener listener) throws Exception {
		ConcurrentTasks checks = new ConcurrentTasks();
		// When something is missing, one task that throws is queued, so the listener sees a failed
		// step with the localized message; with no task the wait returns at once.
		if (isFurtherConfigurationRequired())
			checks.add(() -> {
				throw new IllegalStateException(TextFactory.getText("CloudEngineConfigurationValidator.configuration_required"));
			});
		checks.awaitCompletion(listener);
	}
}

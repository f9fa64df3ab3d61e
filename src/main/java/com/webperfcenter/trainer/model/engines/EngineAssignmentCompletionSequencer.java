/*
 * Fixes the order of carrying out an assignment, leaving subclasses to wait for each stage and
 * report it.
 */
package com.webperfcenter.trainer.model.engines;

import com.dalvinia.util.progress.CancelledOperationException;

/**
 * Carries an engine assignment through in order: first the cloud engines are launched, then the
 * engines are connected. Subclasses wait for each stage and report its progress.
 */
public abstract class EngineAssignmentCompletionSequencer {

	public void monitorCompletion(EngineConfigurationApplicator applicator) throws InterruptedException, CancelledOperationException {
		// The launch stage is skipped when nothing is to be launched. createConnectionPool
		// disables the left-out engines when it is called, so that happens only after the launches
		// have ended.
		CloudEngineLaunchPool launches = applicator.createLaunchPool();
		if (launches.getTaskCount() > 0)
			awaitCloudEngineLaunch(launches);
		awaitEngineConnections(applicator.createConnectionPool());
	}

	protected abstract void awaitCloudEngineLaunch(CloudEngineLaunchPool pool) throws InterruptedException;

	protected abstract void awaitEngineConnections(EngineConnectionPool pool) throws InterruptedException;
}

/*
 * Waits in a background job until the given cloud engine configurations are enabled and the given
 * enablement futures finish, then turns any collected failures into a status. The run loop holds
 * the job's monitor and sleeps in wait(). Engine listener callbacks synchronize on the same
 * object, so they can drop awaited engines or record failures and call notify to wake the loop
 * early. The loop stops at the first recorded failure, on cancellation, or when nothing remains to
 * wait for.
 */
package com.dalvinia.plugin.wpicore.workbench.jobs;

import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.util.CollectionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.Future;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class AwaitEngineEnablementJob extends Job {
	/**
	 * Duplicate configurations collapse in the set; _initial_engines counts only these distinct
	 * configurations, not the futures.
	 */
	public AwaitEngineEnablementJob(Collection<CloudEngineConfiguration> configurations, Collection<Future<EngineConfiguration>> pending_enablements) {
		super(TextFactory.getText("CloudEngineEnableJob.name"));
		_remaining_engines = new HashSet<CloudEngineConfiguration>(configurations);
		_pending_enable_jobs = new LinkedList<Future<EngineConfiguration>>(pending_enablements);
		_initial_engines = _remaining_engines.size();
	}
	/**
	 * A finished future whose get() throws, for example after its task failed or was cancelled,
	 * adds that exception to _failures directly, skipping registerFailure's de-duplication. Only
	 * run calls this, and it holds the monitor while doing so.
	 */
	void clearEnabledEngines() {
		Iterator<CloudEngineConfiguration> it = _remaining_engines.iterator();
		while (it.hasNext()) {
			if (it.next().isEnabled())
				it.remove();
		}
		Iterator<Future<EngineConfiguration>> itf = _pending_enable_jobs.iterator();
		while (itf.hasNext()) {
			Future<EngineConfiguration> f = itf.next();
			if (!f.isDone())
				continue;
			
			itf.remove();
			try {
				f.get();
			} catch (Exception ex) {
				_failures.add(ex);
			}
		}
	}
	
	private void cancelPendingTasks() {
		for (Future<?> f : _pending_enable_jobs) {
			f.cancel(true);
		}
	}

	private int countRemainingEngines() {
		return _remaining_engines.size() + _pending_enable_jobs.size();
	}
	
	@Override
	protected synchronized IStatus run(IProgressMonitor monitor) {
		monitor.beginTask(TextFactory.getText("CloudEngineEnableJob.taskname"), IProgressMonitor.UNKNOWN);
		
		// This first sweep happens before the listener is added, so if every engine is already
		// enabled and no future is pending, the loop never waits.
		clearEnabledEngines();
		try {
			EngineConfigurationManager.INSTANCE.addListener(_listener);
			int last_engine_remaining_check = _initial_engines;
			while (_failures.isEmpty() && countRemainingEngines() > 0) {
				if (monitor.isCanceled()) {
					cancelPendingTasks();
					return Status.CANCEL_STATUS;
				}
				// Returns after at most POLLING_DELAY_MS or on notify; the sweep after it still
				// catches engines that became enabled without any callback.
				wait(POLLING_DELAY_MS);
				clearEnabledEngines();
				int size = countRemainingEngines();
				// Progress starts indeterminate and becomes determinate at the first change. With
				// three engines and no futures, a sweep leaving one sets the total to 3, reports
				// worked(2) and stores 1.
				if (size != last_engine_remaining_check) {
					if (last_engine_remaining_check == _initial_engines) {
						monitor.beginTask(TextFactory.getText("CloudEngineEnableJob.taskname"), _initial_engines);
					}
					monitor.worked(last_engine_remaining_check - size);
					last_engine_remaining_check = size;
				}
			}
		} catch (InterruptedException ie) {
			return new Status(IStatus.CANCEL, "com.dalvinia.wpicore", ie.getLocalizedMessage(), ie);
		} finally {
			// Removed on every exit from the loop, including cancellation and interruption.
			EngineConfigurationManager.INSTANCE.removeListener(_listener);
		}
		monitor.done();
		
		// No failure gives OK, one gives a single ERROR status, and several give an ERROR
		// MultiStatus with one child per failure.
		switch (_failures.size()) {
		case 0:
			return Status.OK_STATUS;
		case 1:
			return createStatusFrom(CollectionUtils.first(_failures));
		default:
			MultiStatus status = new MultiStatus("com.dalvinia.wpicore", IStatus.ERROR, null, null);
			for (Exception failure : _failures) {
				status.add(createStatusFrom(failure));
			}
			return status;
		}
	}

	private static IStatus createStatusFrom(Exception failure) {
		return new Status(IStatus.ERROR, "com.dalvinia.wpicore", failure.getLocalizedMessage(), failure);
	}

	/**
	 * Keeps an exception only if its toString() is new, so two engines failing with an identical
	 * message add one entry.
	 */
	void registerFailure(Exception ex) {
		if (_failure_messages.add(ex.toString())) {
			_failures.add(ex);
		}
	}
	
	/**
	 * Each acting callback takes the job's monitor and touches only configurations still awaited.
	 * Removal or an activation state change just ends the wait for that engine. An auto-activation
	 * failure, or an awaited engine reported as finished running, records a failure, which ends
	 * the run loop.
	 */
	private final EngineActivationListener _listener = new EngineActivationListener() {

		@Override
		public void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition definition, Exception e) { }

		@Override
		public void engineConfigurationStateChanged(CloudEngineConfiguration config) {
			synchronized(AwaitEngineEnablementJob.this) {
				if (config.isFinishedRunning() && _remaining_engines.remove(config)) {
					registerFailure(new Exception(TextFactory.getText("CloudEngineEnableJob.startfailed", config.getEngineName())));
					AwaitEngineEnablementJob.this.notify();
				}
			}
		}

		@Override
		public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception e) {}

		@Override
		public void engineConfigurationRemoved(EngineConfiguration config) {
			synchronized(AwaitEngineEnablementJob.this) {
				if (_remaining_engines.remove(config))
					AwaitEngineEnablementJob.this.notify();
			}
		}

		@Override
		public void engineConfigurationAdded(EngineConfiguration config) {}

		@Override
		public void engineAutoActivationFailed(EngineConfiguration config, Exception e) {
			synchronized(AwaitEngineEnablementJob.this) {
				if (_remaining_engines.remove(config)) {
					registerFailure(e);
					AwaitEngineEnablementJob.this.notify();
				}
			}
		}

		@Override
		public void engineActivationStateChanged(EngineConfiguration config) {
			synchronized(AwaitEngineEnablementJob.this) {
				if (_remaining_engines.remove(config))
					AwaitEngineEnablementJob.this.notify();
			}
		}
	};
	final Set<CloudEngineConfiguration> _remaining_engines;
	private final Collection<Future<EngineConfiguration>> _pending_enable_jobs;
	private final Collection<Exception> _failures = new LinkedList<Exception>();
	private final Set<String> _failure_messages = new HashSet<String>();
	private final int _initial_engines;
	static final long POLLING_DELAY_MS = 750L;
}

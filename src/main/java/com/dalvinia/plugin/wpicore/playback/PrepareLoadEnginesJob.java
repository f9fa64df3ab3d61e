/*
 * Applies a LoadProfile's engine assignment configuration as an Eclipse Job. It waits first for
 * cloud engine launches and then for engine connections, through an
 * EngineAssignmentCompletionSequencer subclass. At the start of each phase, every registered
 * listener is notified and may return a progress listener; these are combined with an adapter that
 * reports to the job's monitor and collects failures. Collected failures become an
 * EngineApplicationException carrying a MultiStatus. While retries remain, the job reports the
 * status, sleeps for a delay that doubles each time, and reconfigures from scratch. Because run
 * consumes the retry count, setRetryCount and listener registration belong before the job runs.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.engines.CloudEngineLaunchPool;
import com.webperfcenter.trainer.model.engines.EngineAssignmentCompletionSequencer;
import com.webperfcenter.trainer.model.engines.EngineConfigurationApplicator;
import com.webperfcenter.trainer.model.engines.EngineConnectionPool;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.cloud.abstraction.AwsExceptionNormalizer;
import com.dalvinia.jface.progress.ConcurrentStepListenerToProgressMonitorAdapter;
import com.dalvinia.swt.async.MessageDialogUpdate;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.CompoundConcurrentStepProgressListener;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class PrepareLoadEnginesJob extends Job {

	
	private final LoadProfile _profile;
	
	
	public PrepareLoadEnginesJob(LoadProfile profile) {
		super(TextFactory.getText("PrepareLoadEnginesJob.name", new Object[]{profile.getName()}));
		_profile = profile;
	}


	/**
	 * Each failed attempt decrements the count, so a value of 2 allows up to three attempts in
	 * total. Negative values are rejected.
	 */
	public void setRetryCount(int retries) {
		if (retries < 0) throw new IllegalArgumentException(Integer.toString(retries));
		_retry_count = retries;
	}


	public synchronized void addPrepareLoadEngineListener(PrepareLoadEngineJobListener listener) {
		if (listener == null) throw new NullPointerException("listener");
		// Null is rejected. The array is reassigned under the lock, and the getter returns
		// whichever array is current, so a phase iterates over the listeners registered when it
		// began.
		_listeners = (PrepareLoadEngineJobListener[])ArrayUtils.addTo(_listeners, listener);
	}
	
	
	public synchronized void removePrepareLoadEngineListener(PrepareLoadEngineJobListener listener) {
		_listeners = (PrepareLoadEngineJobListener[])ArrayUtils.removeFrom(_listeners, listener);
	}
	
	
	synchronized PrepareLoadEngineJobListener[] getPrepareLoadEngineJobListeners() {
		return _listeners;
	}
	
	
	/**
	 * Read by the sequencer both to decide whether a launch failure is deferred and to tell
	 * listeners whether a failure will be retried.
	 */
	boolean hasRetriesRemaining() {
		if (_retry_count > 0) return true;
		return false;
	}
	
	
	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		monitor.beginTask(TextFactory.getText("PrepareLoadEnginesJob.running"), IProgressMonitor.UNKNOWN);
		
		// A single sequencer serves every attempt, so its deferred-failure field carries across
		// retries.
		EngineAssignmentCompletionSequencer sequencer = new EngineAssignmentCompletionSequencer() {
			@Override
			protected void awaitCloudEngineLaunch(
					CloudEngineLaunchPool pool) throws InterruptedException {
				String msg = TextFactory.getText("PrepareLoadEnginesJob.launching");
				monitor.subTask(msg);
				CompoundConcurrentStepProgressListener listener = new CompoundConcurrentStepProgressListener();
				ConcurrentStepListenerToProgressMonitorAdapter adapter = new ConcurrentStepListenerToProgressMonitorAdapter(monitor);
				listener.addListener(adapter);
				for (PrepareLoadEngineJobListener joblistener : getPrepareLoadEngineJobListeners()) {
					ConcurrentStepProgressListener detail_listener = joblistener.beginCloudLaunch(msg, pool.getTaskCount(), hasRetriesRemaining());
					// A listener may return null to opt out of detailed progress for this phase.
					if (detail_listener != null) {
						listener.addListener(detail_listener);
					}
				}
				pool.awaitCompletion(listener);
				// Only failures collected by the monitor adapter are checked. When retries remain,
				// the launch failure is held and thrown at the end of awaitEngineConnections,
				// after that phase's queue completes, rather than thrown here.
				Collection<Exception> failures = adapter.getFailures();
				if (!failures.isEmpty()) {
					EngineApplicationException failure = new EngineApplicationException(TextFactory.getText("PrepareLoadEnginesJob.failure_launch"), failures);
					if (!hasRetriesRemaining()) {
						throw failure;
					}
					_supressed_failure = failure;
				}
			}
			
			// Holds a deferred launch failure. It is cleared before being thrown so that the next
			// attempt, which reuses this sequencer, starts without it.
			private EngineApplicationException _supressed_failure = null;
			
			@Override
			protected void awaitEngineConnections(EngineConnectionPool pool) throws InterruptedException {
				String msg = TextFactory.getText("PrepareLoadEnginesJob.connecting");
				monitor.subTask(msg);
				CompoundConcurrentStepProgressListener listener = new CompoundConcurrentStepProgressListener();
				ConcurrentStepListenerToProgressMonitorAdapter adapter = new ConcurrentStepListenerToProgressMonitorAdapter(monitor);
				listener.addListener(adapter);
				for (PrepareLoadEngineJobListener joblistener : getPrepareLoadEngineJobListeners()) {
					// For connections, the task count passed to listeners is the queue's pending
					// task count.
					ConcurrentStepProgressListener detail_listener = joblistener.beginEngineConnections(msg, pool.getJobQueue().getPendingTaskCount(), hasRetriesRemaining());
					if (detail_listener != null) {
						listener.addListener(detail_listener);
					}
				}
				pool.getJobQueue().awaitCompletion(listener);
				// A deferred launch failure is thrown in place of any connection failures from the
				// same attempt.
				if (_supressed_failure != null) {
					EngineApplicationException failure = _supressed_failure;
					_supressed_failure = null;
					throw failure;
				}
				Collection<Exception> failures = adapter.getFailures();
				if (!failures.isEmpty()) {
					throw new EngineApplicationException(TextFactory.getText("PrepareLoadEnginesJob.failure_connect"), failures);
				}
			}
		};
		
		
		
		IStatus result = null;
		try {
			// Starts at 10 seconds and doubles after each retry; with a retry count of 3, the
			// waits are 10, 20 and 40 seconds.
			long retry_delay = 10 * 1000;
			do {
				try {
					// A new applicator is built for each attempt, so a retry reapplies the whole
					// configuration.
					EngineConfigurationApplicator applicator = new EngineConfigurationApplicator(_profile);
					applicator.configure(_profile.getEngineAssignmentConfiguration());
					sequencer.monitorCompletion(applicator);
					result = Status.OK_STATUS;
				} catch (EngineApplicationException eae) {
					IStatus tempresult = eae.getStatus();
					// In the retry branch result stays null, which repeats the loop; with no
					// retries left, the failure status becomes the job's result.
					if (_retry_count > 0) {
						MessageDialogUpdate.openErrorInActiveWindow(null, TextFactory.getText("PrepareLoadEnginesJob.warn_will_retry"), tempresult);
						--_retry_count;
						Thread.sleep(retry_delay);
						retry_delay *= 2;
					} else {
						result = tempresult;
					}
				}
			} while (result == null);
		} catch (InterruptedException ie) {
			// Interruption during the retry sleep or during a wait in the sequencer cancels the
			// job rather than failing it.
			result = Status.CANCEL_STATUS;
		} catch (CancelledOperationException coe) {
			result = Status.CANCEL_STATUS;
		}
		return result;
	}
	
	
	private static class EngineApplicationException extends RuntimeException {
		public EngineApplicationException(String message, Collection<Exception> exceptions) {
			// The parent status is created with OK severity, but MultiStatus takes on the highest
			// severity of its children, so each added ERROR entry makes getStatus report an error.
			// Each exception is first passed through AwsExceptionNormalizer, and its localized
			// message becomes the entry text.
			_status = new MultiStatus("com.dalvinia.wpicore", IStatus.OK, message, null);
			for (Exception ex : exceptions) {
				ex = AwsExceptionNormalizer.normalizeException(ex);
				_status.add(new Status(IStatus.ERROR, "com.dalvinia.wpicore", ex.getLocalizedMessage(), ex));
			}
		}
		
		
		public IStatus getStatus() {
			return _status;
		}
		
		
		private final MultiStatus _status;
	}
	

	/**
	 * Mutable: run decrements it on every retried failure.
	 */
	private int _retry_count = 0;
	private PrepareLoadEngineJobListener[] _listeners = new PrepareLoadEngineJobListener[0];
}

/*
 * Runs queued callables on a bounded thread pool and waits for them in the order they were added,
 * reporting each to a progress listener. The waiting thread checks each future in short slices, so
 * a cancellation request is noticed between them. Tasks stay queued until a wait ends without
 * cancellation.
 */
package com.webperfcenter.trainer.model.engines;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

/**
 * Tasks run side by side; each that ends is reported to the listener as a completed or failed
 * step, and the listener may cancel the ones still running (which ends the wait with an
 * InterruptedException).
 */
class ConcurrentTasks {

	void add(Callable<?> task) {
		_tasks.add(task);
	}

	int getPendingTaskCount() {
		return _tasks.size();
	}

	void awaitCompletion(ConcurrentStepProgressListener listener) throws InterruptedException {
		if (_tasks.isEmpty())
			return;
		// One thread per task up to eight: three tasks get three threads, twenty get eight and the
		// rest wait in the pool's queue.
		ExecutorService executor = Executors.newFixedThreadPool(Math.min(_tasks.size(), MAX_THREADS));
		try {
			List<Future<?>> futures = new ArrayList<Future<?>>();
			for (Callable<?> task : _tasks)
				futures.add(executor.submit(task));
			// Futures are awaited in submission order, so a slow first task delays the reports of
			// later ones that have already ended.
			for (Future<?> future : futures) {
				while (true) {
					listener.checkForCancellation();
					try {
						// Waits at most 200 ms before looping back to the cancellation check.
						future.get(POLL_MILLIS, TimeUnit.MILLISECONDS);
						listener.stepCompleted();
						break;
					} catch (ExecutionException e) {
						// The task's own exception is passed to the listener; a cause that is not
						// an Exception, such as an Error, is reported as the ExecutionException
						// itself.
						listener.stepFailed(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
						break;
					} catch (TimeoutException e) {
						// still running: check for cancellation again
					}
				}
			}
		} catch (CancelledOperationException e) {
			// Cancellation leaves as an InterruptedException, the method's declared exception,
			// with the cancellation kept as its cause.
			InterruptedException interrupted = new InterruptedException(e.getMessage());
			interrupted.initCause(e);
			throw interrupted;
		} finally {
			// Runs on every exit, interrupting tasks still running after a cancellation.
			executor.shutdownNow();
		}
		// Reached only without an exception, so after a cancellation the tasks stay queued and a
		// later wait submits them again.
		_tasks.clear();
	}

	private static final int MAX_THREADS = 8;
	private static final long POLL_MILLIS = 200;

	private final List<Callable<?>> _tasks = new ArrayList<Callable<?>>();
}

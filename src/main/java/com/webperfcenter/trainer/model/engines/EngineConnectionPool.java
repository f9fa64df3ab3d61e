/*
 * Splits access to the connection tasks: this package adds them through the pool, while outside
 * callers reach only the queue, which can count and await them but not add any.
 */
package com.webperfcenter.trainer.model.engines;

import java.util.concurrent.Callable;

import com.dalvinia.util.progress.ConcurrentStepProgressListener;

/** The engines a load test connects to (enables), one task per engine. */
public class EngineConnectionPool {

	/** The connection tasks still to run. */
	public static class JobQueue {

		public int getPendingTaskCount() {
			return _tasks.getPendingTaskCount();
		}

		public void awaitCompletion(ConcurrentStepProgressListener listener) throws InterruptedException {
			_tasks.awaitCompletion(listener);
		}

		private final ConcurrentTasks _tasks = new ConcurrentTasks();
	}

	void add(Callable<?> connection) {
		// Reads the nested queue's private list, which the enclosing class may do.
		_queue._tasks.add(connection);
	}

	public JobQueue getJobQueue() {
		return _queue;
	}

	private final JobQueue _queue = new JobQueue();
}

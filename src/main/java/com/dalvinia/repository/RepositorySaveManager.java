/*
 * Queues RepositorySaveOperation objects for one saver at a time. scheduleSave adds to the running
 * saver's queue, or, when none runs, has initializeSaver create and start one. The saver polls its
 * queue under the manager's monitor and clears _saver when it finds the queue empty. closeAll
 * instead runs a separate saver over the given queue on the calling thread.
 */
package com.dalvinia.repository;

import com.webperfcenter.util.Debug;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs repository saves one after another on a saver. A saver is started by initializeSaver when a
 * save is scheduled and none is running; it ends when no save is left. Listeners follow the saves.
 */
public class RepositorySaveManager
{
	public void addSaveListener(RepositorySaveListener listener)
	{
		_listeners.add(listener);
	}

	public void removeSaveListener(RepositorySaveListener listener)
	{
		_listeners.remove(listener);
	}

	List<RepositorySaveListener> getSaveListeners()
	{
		return _listeners;
	}

	public void scheduleSave(RepositorySaveOperation operation)
	{
		int scheduled;
		synchronized (this)
		{
			// The add happens under the same monitor the saver uses to poll and clear _saver, so
			// an operation is never added to a queue whose saver has already decided to stop.
			if (_saver == null)
			{
				_saver = initializeSaver();
			}
			_saver._pending_save_operations.add(operation);
			// With two saves waiting, adding a third reports 3; the save being written has already
			// left the queue.
			scheduled = _saver._pending_save_operations.size();
		}
		for (RepositorySaveListener listener : _listeners)
			listener.saveScheduled(scheduled);
	}

	/**
	 * Creates and starts the saver for the saves scheduled next. This one saves on a background thread
	 * and only logs failures.
	 */
	protected ScheduledRepositorySaver initializeSaver()
	{
		ScheduledRepositorySaver saver = new ScheduledRepositorySaver(new ConcurrentLinkedQueue<RepositorySaveOperation>())
		{
			protected void saveAndUpdateStatus(RepositorySaveOperation operation)
			{
				try
				{
					// The completion runs only when the write returned; an IOException is logged
					// and the completion skipped, so a save-then-close leaves the repository open.
					operation.performSave();
					operation.notifyRepositorySaved();
				}
				catch (IOException e)
				{
					Debug.log.out("RepositorySaveManager.saveAndUpdateStatus() - " + operation.getDestination(), e);
				}
			}
		};
		// The thread starts while scheduleSave holds the monitor, so its first poll waits until
		// the operation has been queued.
		new Thread(saver, "Repository Saver").start();
		return saver;
	}

	/**
	 * Saves the given repositories before they are closed, and returns once all are saved.
	 */
	protected void closeAll(ConcurrentLinkedQueue<RepositorySaveOperation> operations)
	{
		ScheduledRepositorySaver saver = new ScheduledRepositorySaver(operations)
		{
			protected void saveAndUpdateStatus(RepositorySaveOperation operation)
			{
				try
				{
					operation.performSave();
				}
				catch (IOException e)
				{
					Debug.log.out("RepositorySaveManager.closeAll() - " + operation.getDestination(), e);
				}
				// Unlike the scheduled saver, this one runs the completion even after a failed
				// write, so every repository is still closed.
				operation.notifyRepositorySaved();
			}
		};
		// run executes on the caller's thread; this saver is never _saver, so it leaves the
		// scheduled saver's state alone.
		saver.run();
	}

	/**
	 * Saves the operations of its queue in order, and ends when the queue is empty.
	 */
	public abstract class ScheduledRepositorySaver implements Runnable
	{
		protected ScheduledRepositorySaver(ConcurrentLinkedQueue<RepositorySaveOperation> op_q)
		{
			_pending_save_operations = op_q;
		}

		public void run()
		{
			try
			{
				while (true)
				{
					RepositorySaveOperation operation;
					synchronized (RepositorySaveManager.this)
					{
						operation = _pending_save_operations.poll();
						if (operation == null)
						{
							if (_saver == this)
								_saver = null;
							return;
						}
					}
					try
					{
						for (RepositorySaveListener listener : _listeners)
							listener.saveStarted(operation.getRepository());
						saveAndUpdateStatus(operation);
						// remaining does not count the save just finished.
						int remaining = _pending_save_operations.size();
						for (RepositorySaveListener listener : _listeners)
							listener.saveCompleted(remaining);
					}
					catch (RuntimeException e)
					{
						// A RuntimeException from a listener or from the save is logged, and the
						// loop moves on to the next operation.
						Debug.log.out("RepositorySaveManager.ScheduledRepositorySaver.run() - " + operation.getDestination(), e);
					}
				}
			}
			catch (InterruptedException e)
			{
				// Only saveAndUpdateStatus declares InterruptedException. The saver then stops and
				// clears _saver if it is still the current one, so the next scheduleSave starts a
				// new saver with a new queue.
				Debug.log.out("RepositorySaveManager.ScheduledRepositorySaver.run() - interrupted", e);
				synchronized (RepositorySaveManager.this)
				{
					if (_saver == this)
						_saver = null;
				}
			}
		}

		protected abstract void saveAndUpdateStatus(RepositorySaveOperation operation) throws InterruptedException;

		protected final ConcurrentLinkedQueue<RepositorySaveOperation> _pending_save_operations;
	}

	private final List<RepositorySaveListener> _listeners = new CopyOnWriteArrayList<RepositorySaveListener>();
	/**
	 * Guarded by this manager's monitor; null when no scheduled saver is running.
	 */
	private ScheduledRepositorySaver _saver;
}

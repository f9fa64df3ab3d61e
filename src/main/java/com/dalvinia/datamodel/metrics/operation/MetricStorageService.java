/*
 * Runs metric work on two daemon threads started when the class loads. One thread takes sample
 * save events from a priority queue; the other runs plain tasks from a first-in, first-out queue.
 * Callers only enqueue and never wait for the work. The shared modification lock is handed out so
 * that saves and listener changes on metric sets exclude each other.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.webperfcenter.util.Debug;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stores metric samples on its own thread, live samples first, so collectors never wait on the
 * sets' listeners. A second queue runs other work that reads the stored metrics. Readers and
 * writers of metric sets synchronize on the modification lock.
 */
public class MetricStorageService
{
	private static final Object MODIFICATION_LOCK = new Object();
	/**
	 * Declared after the lock, so the lock exists before the constructor starts the threads.
	 */
	private static final MetricStorageService INSTANCE = new MetricStorageService();

	public static MetricStorageService getInstance()
	{
		return INSTANCE;
	}

	public static Object getModificationLock()
	{
		return MODIFICATION_LOCK;
	}

	/**
	 * Queues the event; it runs on the storage thread.
	 */
	public static void schedule(SampleSaveEvent event)
	{
		// The sequence number breaks ties within a priority, so events of one priority run in the
		// order they were scheduled.
		INSTANCE._events.add(new Queued(event, INSTANCE._sequence.incrementAndGet()));
	}

	public void sendToAlternateQueue(Runnable task)
	{
		_alternate.add(task);
	}

	public int eventsRemaining()
	{
		// Counts only events still queued, not one that is being run right now.
		return _events.size();
	}

	public int alternateEventsRemaining()
	{
		return _alternate.size();
	}

	private MetricStorageService()
	{
		// The queue fields are initialized before this body runs, so the threads never see a null
		// queue.
		start("Metric Storage", new Runnable()
		{
			public void run()
			{
				while (true)
				{
					try
					{
						_events.take()._event.run();
					}
					catch (InterruptedException e)
					{
						// Interruption ends the thread for good, and any later events stay queued
						// without being run.
						return;
					}
					catch (RuntimeException e)
					{
						// A failing event is logged and dropped, and the loop moves on to the next
						// one.
						Debug.log.out("MetricStorageService - sample not stored", e);
					}
				}
			}
		});
		start("Metric Storage Alternate", new Runnable()
		{
			public void run()
			{
				while (true)
				{
					try
					{
						_alternate.take().run();
					}
					catch (InterruptedException e)
					{
						return;
					}
					catch (RuntimeException e)
					{
						Debug.log.out("MetricStorageService - alternate task failed", e);
					}
				}
			}
		});
	}

	private static void start(String name, Runnable loop)
	{
		Thread thread = new Thread(loop, name);
		// Daemon threads don't keep the program alive, so events still queued at exit are not run.
		thread.setDaemon(true);
		thread.start();
	}

	/** Orders events by priority, then by the order they were scheduled in. */
	private static class Queued implements Comparable<Queued>
	{
		Queued(SampleSaveEvent event, long sequence)
		{
			_event = event;
			_sequence = sequence;
		}

		public int compareTo(Queued other)
		{
			int by_priority = _event.getPriority().compareTo(other._event.getPriority());
			// Example: with BACKGROUND_SAVE #1, LIVE_SAVE #2 and LIVE_SAVE #3 all waiting, they
			// run as #2, #3, #1.
			return by_priority != 0 ? by_priority : Long.compare(_sequence, other._sequence);
		}

		final SampleSaveEvent _event;
		final long _sequence;
	}

	private final AtomicLong _sequence = new AtomicLong();
	private final BlockingQueue<Queued> _events = new PriorityBlockingQueue<Queued>();
	private final BlockingQueue<Runnable> _alternate = new LinkedBlockingQueue<Runnable>();
}

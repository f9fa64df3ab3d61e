/*
 * Sets a collection-usage threshold on each heap pool when the class loads and listens for the
 * JVM's threshold-exceeded notification. A notification, or a direct call to recordOOM, stores the
 * first OutOfMemoryError, which any thread can then read through getOOM.
 */
package com.dalvinia.vm;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

import com.webperfcenter.util.Debug;

/**
 * Watches the heap for running out of memory: when, after a garbage collection, a heap pool is
 * still more than {@link #THRESHOLD} full, the program is taken to be out of memory. Watching
 * starts when the class is first used.
 */
public class OOMMonitor {
	/** The share of a pool that, still used after a collection, counts as out of memory. */
	public static final double THRESHOLD = 0.95;

	/**
	 * The field is volatile, so the error stored by the notification thread is seen by callers of
	 * getOOM.
	 */
	private static volatile OutOfMemoryError _oom = null;

	static {
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			long max = pool.getUsage().getMax();
			// A pool with no defined maximum (getMax is -1) is skipped; a pool of 1000 MB gets a
			// threshold of 950 MB.
			if (pool.getType() == MemoryType.HEAP && pool.isCollectionUsageThresholdSupported() && max > 0)
				pool.setCollectionUsageThreshold((long) (max * THRESHOLD));
		}
		((NotificationEmitter) ManagementFactory.getMemoryMXBean()).addNotificationListener(new NotificationListener() {
			@Override
			public void handleNotification(Notification notification, Object handback) {
				// Notifications of other types, such as plain usage thresholds, are ignored.
				if (MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(notification.getType()))
					recordOOM(new OutOfMemoryError(notification.getMessage()));
			}
		}, null, null);
	}

	private OOMMonitor() {
	}

	/**
	 * Records that the program ran out of memory.
	 */
	public static void recordOOM(OutOfMemoryError oom) {
		// Only the first error is kept and logged; later ones are dropped.
		if (_oom == null) {
			_oom = oom;
			Debug.log.out("OOMMonitor - out of memory", oom);
		}
	}

	/**
	 * @return the first out-of-memory seen, or null.
	 */
	public static OutOfMemoryError getOOM() {
		return _oom;
	}
}

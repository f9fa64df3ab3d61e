/*
 * Watches the SWT display thread from a low-priority daemon thread. Each cycle the thread sleeps,
 * posts a small runnable with asyncExec and waits up to 45 seconds for it to run, dumping all
 * threads when it does not. A bundle listener starts or stops polling according to a system
 * property. The static AtomicReference acts as the switch: a poller keeps looping only while it is
 * the thread stored there.
 */
package com.dalvinia.swt.diagnostics;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/** periodically check to see if the display thread user interface appears unresponsive */
public class DisplayDeadlockDetector implements Runnable {

	private final Display _display;
	private long _responsive_wait_delay_ms;
	private long _polling_delay_ms;

	private DisplayDeadlockDetector(IWorkbench workbench) {
		_display = workbench.getDisplay();
		setPollingDelay(1, TimeUnit.MINUTES);
		setMaxResponseDelay(45, TimeUnit.SECONDS);
	}

	public static void initialize(BundleContext context) {
		context.addBundleListener(new BundleListener()
		{
			@Override public void bundleChanged(BundleEvent event) {
				switch (event.getType()) {
				case BundleEvent.STARTED:
					if (PlatformUI.isWorkbenchRunning())
					try {
						updateStatus(PlatformUI.getWorkbench());
					} catch (IllegalStateException ise) {
						// the workbench may not be initialized yet
					}
					break;
				case BundleEvent.STOPPING:
					terminate();
					break;
				}
			}
		});
	}

	static void terminate() {
		Thread t = _polling_thread.getAndSet(null);
		if (t != null) t.interrupt();
	}

	public static void updateStatus(IWorkbench workbench) {
		boolean enable = SystemProperties.getInstance().isGuiDeadlockDetectionPollingEnabled();
		// Example: enable true with no poller gives true ^ true = false, so a poller is created.
		// Enable true with a running poller, or false with none, returns early.
		if (enable ^ (_polling_thread.get() == null)) return; // already in desired state
		if (enable) {
			DisplayDeadlockDetector detector = new DisplayDeadlockDetector(workbench);
			Thread t = new Thread(CoreThreadUtils.getWpiCoreThreadGroup(), detector, "Thread Deadlock Poller");
			t.setPriority(Thread.MIN_PRIORITY);
			t.setDaemon(true);
			_polling_thread.set(t);
			Debug.log.out("DisplayDeadlockDetector - deadlock detection enabled");
			t.start();
		} else {
			terminate();
			Debug.log.out("DisplayDeadlockDetector - deadlock detection disabled");
		}
	}

	@Override
	public void run() {
		DisplayUpdater updater = new DisplayUpdater();
		// An interrupt is only logged; the loop ends because terminate clears the reference before
		// it interrupts the thread.
		while (_polling_thread.get() == Thread.currentThread()) {
			try {
				Thread.sleep(_polling_delay_ms);
				boolean ok = updater.testResponsive(_display, _responsive_wait_delay_ms);
				if (!ok) {
					Debug.log.out("DisplayDeadlockDetector - display thread appears unresponsive, possible deadlock:");
					Debug.log.dumpThreads();
					// After a failed check the next one waits five minutes instead of one, so a
					// hung display is not dumped every minute.
					setPollingDelay(5, TimeUnit.MINUTES);
				}else{
					setPollingDelay(1, TimeUnit.MINUTES);
				}
			} catch (InterruptedException ie) {
				Debug.log.out("ThreadPoller.run()", ie);
			}
		}
	}

	private void setPollingDelay(long v, TimeUnit unit) {
		_polling_delay_ms = unit.toMillis(v);
	}

	private void setMaxResponseDelay(long v, TimeUnit unit) {
		_responsive_wait_delay_ms = unit.toMillis(v);
	}

	private static class DisplayUpdater implements Runnable {
		DisplayUpdater() {}

		private boolean _ok;

		@Override synchronized public void run() {
			_ok = true;
			notify();
		}

		/**
		 * The monitor is held until wait releases it, so run on the display thread cannot set _ok
		 * before wait begins and its notify is not lost. _ok is reset first so a true left from
		 * the previous cycle never counts.
		 */
		synchronized public boolean testResponsive(Display disp, long max_wait_ms) throws InterruptedException {
			_ok = false;
			disp.asyncExec(this);
			wait(max_wait_ms);
			return _ok;
		}
	}

	private static final AtomicReference<Thread> _polling_thread = new AtomicReference<Thread>();
}

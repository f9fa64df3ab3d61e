/*
 * Answers questions about the host system from the os.name text it was built with and from the
 * JVM's own process and management APIs. It checks the system's kind by prefix, lists running
 * executables through ProcessHandle, and reads processor load only where the com.sun management
 * extension is present. Every method asked for the process killer returns the same one.
 */
package com.webperfcenter.trainer.server;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.process.RunningProcessList;

/**
 * The operating system the workbench runs on: its kind, its running processes and its performance
 * counters.
 */
public class OperatingSystem {

	OperatingSystem(String os_name) {
		// Lowercasing with Locale.ROOT keeps the checks independent of the default locale:
		// "Windows 10" becomes "windows 10".
		_os_name = os_name.toLowerCase(Locale.ROOT);
	}

	public boolean isWindows() {
		return _os_name.startsWith("windows");
	}

	public boolean isOSX() {
		// "Mac OS X" lowercases to "mac os x", which passes both tests.
		return _os_name.startsWith("mac") || _os_name.contains("os x");
	}

	/** The names of the executables of the running processes. */
	public RunningProcessList getRunningProcessList() throws IOException {
		List<String> names = new ArrayList<String>();
		try {
			// A process whose command cannot be read is left out, so the list can be shorter than
			// the process count.
			ProcessHandle.allProcesses().forEach(process -> process.info().command().ifPresent(names::add));
		} catch (SecurityException e) {
			throw new IOException("The process list cannot be read", e);
		}
		return new RunningProcessList(names);
	}

	/**
	 * Looks up the network configuration (e.g. VPN adapters) of the system; null where the system
	 * offers none to the workbench, which disables the settings that need it.
	 */
	public Object getNetworkConfigLookup() {
		// Always null here.
		return null;
	}

	/** Ends processes by executable name. */
	public ProcessKiller getProcessKiller() {
		return _process_killer;
	}

	/** The monitor of this machine's counters; null where the system gives no processor load. */
	public ISystemPerformanceMonitor getLocalPerformanceMonitor() {
		final java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
		// Only the com.sun extension offers getCpuLoad.
		if (!(bean instanceof com.sun.management.OperatingSystemMXBean))
			return null;
		return new ISystemPerformanceMonitor() {
			public double getCounter(PredefinedCounterDescriptor counter) throws PerformanceMonitorException {
				// Processor utilization is the only counter read; any other throws.
				if (counter != PredefinedCounterDescriptor.PROCESSOR_UTILIZATION)
					throw new PerformanceMonitorException("The counter " + counter + " is not read on this system");
				double load = ((com.sun.management.OperatingSystemMXBean) bean).getCpuLoad();
				if (load < 0)
					throw new PerformanceMonitorException("The processor load is not available");
				// getCpuLoad returns a fraction from 0 to 1, so 0.35 becomes 35 percent.
				return load * 100;
			}
		};
	}

	private final String _os_name;
	private final ProcessKiller _process_killer = new ProcessKiller();
}

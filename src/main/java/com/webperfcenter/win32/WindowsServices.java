/*
 * Starts msinfo32 writing a full system report to a temporary .nfo file and returns a generator
 * that owns the process and the file. Callers call finish to wait, then getFile, then deleteFile.
 * Off Windows, or when the start fails, the generator holds nulls, so each of these calls does
 * nothing or returns null.
 */
package com.webperfcenter.win32;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.webperfcenter.util.Debug;

/**
 * Services of Windows: the full system information report of msinfo32.
 */
public class WindowsServices {
	/** How long the report may take. */
	private static final long REPORT_TIMEOUT_MINUTES = 5;

	private WindowsServices() {
	}

	/**
	 * The making of a system information file, running in the background.
	 */
	public static class SystemInfoGenerator {
		private final Process _process;
		private final File _file;

		SystemInfoGenerator(Process process, File file) {
			_process = process;
			_file = file;
		}

		/**
		 * Waits until the report is written, or the time allowed is over.
		 */
		public void finish() {
			if (_process == null)
				return;
			try {
				// Once the timeout passes the process is destroyed, so getFile may then find an
				// empty file and return null.
				if (!_process.waitFor(REPORT_TIMEOUT_MINUTES, TimeUnit.MINUTES))
					_process.destroy();
			} catch (InterruptedException e) {
				_process.destroy();
				// Restores the interrupt flag that the catch cleared, so callers further up the
				// stack still see the interrupt.
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * @return the report, or null when none was written.
		 */
		public File getFile() {
			return _file != null && _file.isFile() && _file.length() > 0 ? _file : null;
		}

		public void deleteFile() {
			// When delete fails, the file is removed at JVM exit instead.
			if (_file != null && _file.exists() && !_file.delete())
				_file.deleteOnExit();
		}
	}

	/**
	 * Starts writing the full system information report. Off Windows, or when it can't be started,
	 * the generator gives no file.
	 */
	public static SystemInfoGenerator startFullInfoGenerator() {
		if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows"))
			return new SystemInfoGenerator(null, null);
		try {
			File file = File.createTempFile("SystemInfo", ".nfo");
			Process process = new ProcessBuilder("msinfo32", "/nfo", file.getAbsolutePath()).start();
			return new SystemInfoGenerator(process, file);
		} catch (IOException e) {
			Debug.log.out("WindowsServices.startFullInfoGenerator() - unable to start msinfo32", e);
			return new SystemInfoGenerator(null, null);
		}
	}
}

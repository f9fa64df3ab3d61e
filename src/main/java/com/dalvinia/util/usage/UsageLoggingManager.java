/*
 * Holds one lazily created SessionLog for the process and, at shutdown, writes its key=value form
 * to a timestamped file in the usage folder of the preferences folder. A static flag that any
 * thread may set decides whether the session is saved and whether the upload task reports
 * anything.
 */
package com.dalvinia.util.usage;

import java.io.File;
import java.io.IOException;

import com.dalvinia.util.FileUtilities;
import com.webperfcenter.io.WPTFileUtilities;
import com.webperfcenter.util.Debug;

/**
 * Keeps the {@link SessionLog} of the running session. When logging is enabled, {@link #shutdown()}
 * saves the session to the usage folder of the preferences folder.
 * <p>
 * No session is uploaded: {@link #createUploadTask()} gives a task that keeps the saved sessions
 * where they are.
 */
public class UsageLoggingManager {
	/** The folder, in the preferences folder, that saved sessions go to. */
	public static final String USAGE_FOLDER = "usage";

	private static UsageLoggingManager _instance = null;
	/**
	 * The flag is volatile, so a change made on one thread is seen by shutdown and by the upload
	 * task on other threads; logging is on by default.
	 */
	private static volatile boolean _logging_enabled = true;

	private final SessionLog _session_log = new SessionLog();

	public static synchronized UsageLoggingManager getInstance() {
		if (_instance == null)
			_instance = new UsageLoggingManager();
		return _instance;
	}

	public SessionLog getSessionLog() {
		return _session_log;
	}

	public static void setLoggingEnabled(boolean enabled) {
		_logging_enabled = enabled;
	}

	static File getUsageFolder() {
		return new File(WPTFileUtilities.PREFS_FOLDER_PATH.getFile(), USAGE_FOLDER);
	}

	/**
	 * Ends the session and, when logging is enabled, saves it.
	 */
	public static void shutdown() {
		SessionLog log = getInstance().getSessionLog();
		// The session is finished before the flag check, so its end is recorded even when nothing
		// is saved.
		log.finish();
		if (!_logging_enabled)
			return;
		File folder = getUsageFolder();
		try {
			// The folder is created on first save; if it cannot be created, the catch below logs
			// the failure.
			if (!folder.isDirectory() && !folder.mkdirs())
				throw new IOException("unable to create " + folder);
			// The file name carries the save time in milliseconds, for example
			// session-1700000000000.log, so each session gets its own file.
			FileUtilities.saveTextFile(new File(folder, "session-" + System.currentTimeMillis() + ".log"), log.toString());
		} catch (IOException e) {
			// A failed save is only logged and never thrown, so shutdown always returns normally.
			Debug.log.out("UsageLoggingManager.shutdown() - unable to save the session log", e);
		}
	}

	/**
	 * @return the task run for the saved sessions: it logs how many sessions are waiting and
	 *         leaves them in place.
	 */
	public static Runnable createUploadTask() {
		return new Runnable() {
			@Override
			public void run() {
				if (!_logging_enabled)
					return;
				// listFiles returns null when the folder does not exist yet, which is counted as 0
				// sessions.
				File[] saved = getUsageFolder().listFiles();
				Debug.log.out("UsageLoggingManager - no usage server; " + (saved == null ? 0 : saved.length) + " saved sessions kept");
			}
		};
	}
}

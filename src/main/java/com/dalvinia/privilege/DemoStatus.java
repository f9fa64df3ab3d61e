/*
 * Resolves one cached demo status from providers ordered by priority. It falls back to the record
 * in the user's home folder, and then to a freshly started demo that is written there. Setting a
 * provider drops the cache, so the next waitForInstance asks again. A status holds only a start
 * time and an installation id, and the remaining-time queries compare these with the clock on each
 * call.
 */
package com.dalvinia.privilege;

import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The demo time of the unlicensed mode. The demo starts on the first run of an installation and
 * lasts {@link #DEMO_DAYS} days; its start is recorded in the user's home folder.
 */
public class DemoStatus {

	/** Gives the demo status from one source, or null when that source can't tell. */
	public interface Provider {
		DemoStatus getDemoStatus();
	}

	public static final int DEMO_DAYS = 14;
	/**
	 * Milliseconds per day, 86,400,000; the demo lasts 14 * DAY = 1,209,600,000 ms.
	 */
	private static final long DAY = 24L * 60L * 60L * 1000L;
	private static final long ABOUT_TO_RUN_OUT = 3L * DAY;
	private static final String FILE_NAME = "demo-status.properties";

	/** The demo recorded for the user, if any. */
	public static final Provider FROM_FILE = new Provider() {
		@Override
		public DemoStatus getDemoStatus() {
			return read(getStatusFile());
		}
	};

	/** A fresh installation: the full demo time from now, recorded for the user. */
	public static final Provider FROM_DEFAULT = new Provider() {
		@Override
		public DemoStatus getDemoStatus() {
			return start(getStatusFile(), System.currentTimeMillis());
		}
	};

	/**
	 * The TreeMap keeps priorities in ascending order, so reading its values backwards visits the
	 * highest first; setting the same priority again replaces that provider.
	 */
	private static final Map<Integer, Provider> PROVIDERS = new TreeMap<Integer, Provider>();
	private static DemoStatus INSTANCE;

	private final long _start;
	private final String _installation_id;

	DemoStatus(long start, String installation_id) {
		_start = start;
		_installation_id = installation_id;
	}

	/** Sets the provider of a priority; the providers are asked highest priority first. */
	public static synchronized void setDemoStatusProvider(int priority, Provider provider) {
		PROVIDERS.put(Integer.valueOf(priority), provider);
		INSTANCE = null;
	}

	/**
	 * Asks the providers, highest priority first, until one answers; when none does (none set yet at
	 * the start), the recorded demo, else a fresh one.
	 */
	public static synchronized DemoStatus waitForInstance() {
		if (INSTANCE == null) {
			Provider[] providers = PROVIDERS.values().toArray(new Provider[0]);
			// Stops at the first non-null answer; e.g. with priorities 1 and 5, provider 5 is
			// asked first, and provider 1 only if 5 returns null.
			for (int i = providers.length - 1; i >= 0 && INSTANCE == null; i--)
				INSTANCE = providers[i].getDemoStatus();
			if (INSTANCE == null)
				INSTANCE = FROM_FILE.getDemoStatus();
			if (INSTANCE == null)
				INSTANCE = FROM_DEFAULT.getDemoStatus();
		}
		return INSTANCE;
	}

	/** The record is kept in the user's home folder, which the workspace setting does not move. */
	static File getStatusFile() {
		return new File(new File(System.getProperty("user.home"), ".wpicore"), FILE_NAME);
	}

	static DemoStatus read(File file) {
		if (!file.exists())
			return null;
		Properties status = new Properties();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			status.load(in);
			// A missing start key or a non-number throws a RuntimeException, caught below, so a
			// damaged record reads as none; a missing installation key gives a null id.
			return new DemoStatus(Long.parseLong(status.getProperty("start").trim()), status.getProperty("installation"));
		}
		catch (IOException | RuntimeException e) {
			Debug.log.out("DemoStatus: unreadable " + file, e);
			return null;
		}
	}

	static DemoStatus start(File file, long now) {
		DemoStatus status = new DemoStatus(now, UUID.randomUUID().toString());
		Properties record = new Properties();
		record.setProperty("start", Long.toString(now));
		record.setProperty("installation", status._installation_id);
		try {
			Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
			try (OutputStream out = Files.newOutputStream(file.toPath())) {
				record.store(out, null);
			}
		}
		catch (IOException e) {
			// A failed write is only logged; the status is still returned, but the next run finds
			// no record and starts a new demo.
			Debug.log.out("DemoStatus: could not record the demo start in " + file, e);
		}
		return status;
	}

	public long getTerminationTimestamp() {
		return _start + DEMO_DAYS * DAY;
	}

	public boolean hasAnyAmountOfDemoTimeRemaining() {
		return System.currentTimeMillis() < getTerminationTimestamp();
	}

	public boolean isDemoTimeAboutToRunOut() {
		long left = getTerminationTimestamp() - System.currentTimeMillis();
		// left > 0 excludes a demo that has ended; e.g. two days left gives true, while four days
		// or minus one gives false.
		return left > 0 && left <= ABOUT_TO_RUN_OUT;
	}

	String getInstallationId() {
		return _installation_id;
	}
}

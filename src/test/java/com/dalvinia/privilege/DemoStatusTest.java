/*
 * Tests how the demo period is recorded and read back. DemoStatus.start writes a record file with
 * a termination time, read loads it, and waitForInstance asks the registered providers for the
 * current status. Each test points user.home at a temporary folder and registers FROM_DEFAULT
 * under -1 and FROM_FILE under 0. It restores both, and the workspace property, afterwards, since
 * these are settings for the whole JVM.
 */
package com.dalvinia.privilege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DemoStatusTest {

	/**
	 * Milliseconds per day, 24*60*60*1000 = 86,400,000; the long literals keep later multiples by
	 * DEMO_DAYS from overflowing int.
	 */
	private static final long DAY = 24L * 60L * 60L * 1000L;

	@TempDir
	Path _dir;

	private String _home;

	/** The user's home folder is a temporary one here; the providers are those the demo advisor sets. */
	@BeforeEach
	void useTemporaryHome() {
		// setProperty returns the earlier value, which is kept in _home so restore can put it
		// back.
		_home = System.setProperty("user.home", _dir.resolve("home").toString());
		DemoStatus.setDemoStatusProvider(-1, DemoStatus.FROM_DEFAULT);
		DemoStatus.setDemoStatusProvider(0, DemoStatus.FROM_FILE);
	}

	@AfterEach
	void restore() {
		System.setProperty("user.home", _home);
		System.clearProperty("wpicore.workspace");
		DemoStatus.setDemoStatusProvider(-1, DemoStatus.FROM_DEFAULT);
		DemoStatus.setDemoStatusProvider(0, DemoStatus.FROM_FILE);
	}

	/** The record README names: under the user's home folder. */
	private File record() {
		return _dir.resolve("home").resolve(".wpicore").resolve("demo-status.properties").toFile();
	}

	@Test
	void aFreshInstallationHasItsFullDemoTimeRecordedForTheUser() {
		DemoStatus status = DemoStatus.waitForInstance();

		assertTrue(status.hasAnyAmountOfDemoTimeRemaining());
		assertFalse(status.isDemoTimeAboutToRunOut());
		DemoStatus recorded = DemoStatus.read(record());
		assertEquals(status.getTerminationTimestamp(), recorded.getTerminationTimestamp());
		assertEquals(status.getInstallationId(), recorded.getInstallationId());
	}

	@Test
	void aNewWorkspaceFolderDoesNotStartANewDemo() {
		// Starts a demo DEMO_DAYS + 1 days in the past in the user's record, so it ended a day
		// ago.
		DemoStatus.start(record(), System.currentTimeMillis() - (DemoStatus.DEMO_DAYS + 1) * DAY);
		// The record lives under user.home, so pointing the workspace elsewhere must not reset the
		// demo.
		System.setProperty("wpicore.workspace", _dir.resolve("another-workspace").toString());
		// a new start of the workbench asks again
		DemoStatus.setDemoStatusProvider(0, DemoStatus.FROM_FILE);

		assertFalse(DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining());
	}

	/** At the start the demo conflict monitor asks before the demo advisor sets its providers. */
	@Test
	void aStartBeforeTheProvidersAreSetKeepsTheRecordedDemo() {
		DemoStatus.start(record(), System.currentTimeMillis() - (DemoStatus.DEMO_DAYS + 1) * DAY);
		// Both providers return null, so any status found must come from the record written just
		// above.
		DemoStatus.setDemoStatusProvider(-1, () -> null);
		DemoStatus.setDemoStatusProvider(0, () -> null);

		assertFalse(DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining());
	}

	@Test
	void demoTimeRunsOutAfterTheDemoDays() {
		File file = _dir.resolve("demo-status.properties").toFile();
		long now = System.currentTimeMillis();

		// A demo started DEMO_DAYS - 1 days ago has one day left, which already counts as about to
		// run out.
		assertTrue(DemoStatus.start(file, now - (DemoStatus.DEMO_DAYS - 1) * DAY).isDemoTimeAboutToRunOut());
		// Starting again on the same file with an earlier time rewrites the record, so start does
		// not keep the first value.
		DemoStatus.start(file, now - (DemoStatus.DEMO_DAYS + 1) * DAY);

		DemoStatus expired = DemoStatus.read(file);
		assertFalse(expired.hasAnyAmountOfDemoTimeRemaining());
		// Once the demo has expired it is no longer about to run out, so the two flags are not
		// both true here.
		assertFalse(expired.isDemoTimeAboutToRunOut());
	}
}

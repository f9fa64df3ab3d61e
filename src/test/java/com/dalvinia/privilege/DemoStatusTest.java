package com.dalvinia.privilege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DemoStatusTest {

	private static final long DAY = 24L * 60L * 60L * 1000L;

	@Test
	void freshInstallationHasItsFullDemoTime() throws Exception {
		File file = new File(Files.createTempDirectory("demo").toFile(), "demo-status.properties");
		assertNull(DemoStatus.read(file));

		DemoStatus status = DemoStatus.start(file, System.currentTimeMillis());

		assertTrue(status.hasAnyAmountOfDemoTimeRemaining());
		assertFalse(status.isDemoTimeAboutToRunOut());
		DemoStatus recorded = DemoStatus.read(file);
		assertEquals(status.getTerminationTimestamp(), recorded.getTerminationTimestamp());
		assertEquals(status.getInstallationId(), recorded.getInstallationId());
	}

	@Test
	void demoTimeRunsOutAfterTheDemoDays() throws Exception {
		File file = new File(Files.createTempDirectory("demo").toFile(), "demo-status.properties");
		long now = System.currentTimeMillis();

		assertTrue(DemoStatus.start(file, now - (DemoStatus.DEMO_DAYS - 1) * DAY).isDemoTimeAboutToRunOut());
		DemoStatus.start(file, now - (DemoStatus.DEMO_DAYS + 1) * DAY);

		DemoStatus expired = DemoStatus.read(file);
		assertFalse(expired.hasAnyAmountOfDemoTimeRemaining());
		assertFalse(expired.isDemoTimeAboutToRunOut());
	}
}

package com.dalvinia.util.usage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SessionLogTest {
	@Test
	void featureUseIsCountedAndItemsAreKept() {
		SessionLog log = new SessionLog();
		log.incrementFeatureCount(SessionLog.FEATURE_LTREPORT);
		log.incrementFeatureCount(SessionLog.FEATURE_LTREPORT);
		log.addListItem("failed-proxy-hit", "Chrome");
		log.finish();
		String raw = log.toString();
		assertTrue(raw.contains("feature." + SessionLog.FEATURE_LTREPORT + "=2"), raw);
		assertTrue(raw.contains("item.failed-proxy-hit=Chrome"), raw);
		assertTrue(log.getReport().contains("Chrome"));
	}
}

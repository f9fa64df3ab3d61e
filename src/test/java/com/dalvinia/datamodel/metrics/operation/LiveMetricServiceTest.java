package com.dalvinia.datamodel.metrics.operation;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.webperfcenter.trainer.model.LoadProfile;

import org.junit.jupiter.api.Test;

class LiveMetricServiceTest
{
	@Test
	void aRunningTestsServiceReplacesTheBackgroundOneUntilItEnds()
	{
		LiveMetricService background = LiveMetricService.getActiveInstance();
		assertNotNull(background.getTest());
		assertSame(background, LiveMetricService.getActiveInstance());

		LiveMetricService test = new TestCollectionLiveService(new LoadtestResult(new LoadProfile("Run"), null, new MetricCollectionConfiguration()));
		test.activate();
		try
		{
			assertSame(test, LiveMetricService.getActiveInstance());
		}
		finally
		{
			test.deactivate();
		}
		assertSame(background, LiveMetricService.getActiveInstance());
		assertNotSame(test, LiveMetricService.getActiveInstance());
	}
}

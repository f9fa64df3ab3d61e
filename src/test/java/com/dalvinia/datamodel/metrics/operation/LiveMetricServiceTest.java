/*
 * Activates a TestCollectionLiveService for a new result and subscribes to its test summary set
 * through the active instance. A live save of one sample is then scheduled through
 * MetricStorageService. The test polls until the subscriber reports, then checks both the callback
 * and the result's own set. deactivate() in finally leaves no service active for other tests.
 */
package com.dalvinia.datamodel.metrics.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.webperfcenter.trainer.model.LoadProfile;

import org.junit.jupiter.api.Test;

class LiveMetricServiceTest
{
	@Test
	void aViewSubscribedToTheRunningTestIsToldOfEachSampleItStores() throws Exception
	{
		LoadtestResult result = new LoadtestResult(new LoadProfile("Run"), null, new MetricCollectionConfiguration());
		LiveMetricService test = new TestCollectionLiveService(result);
		int summary = result.getDefinition().getTestSummaryDefinition().getSetId();
		// Copy-on-write, because the subscriber callback may add to the list while the test thread
		// reads it.
		List<ISample> told = new CopyOnWriteArrayList<ISample>();
		test.activate();
		try
		{
			// as the live views subscribe to the active service's sets, and the test stores its samples
			LiveMetricService.getActiveInstance().subscribeTo(summary, (metrics, sample) -> told.add(sample));
			Sample sample = new Sample(result.getDefinition().getTestSummaryDefinition().getNumberDefinitions());
			MetricStorageService.schedule(new SampleSaveEvent(SaveSchedulingPriority.LIVE_SAVE, sample, test.getLiveSetMap().getSet(summary)));
			// Waits at most 100 × 50 ms, about five seconds, and stops as soon as one sample has
			// been reported.
			for (int i = 0; i < 100 && told.isEmpty(); i++)
				Thread.sleep(50);

			assertEquals(List.of(sample), told);
			// The save also reaches the result's own summary set, which holds the same sample
			// object as its last sample.
			assertSame(sample, result.getMetricSetMap().getSet(summary).getLastSample());
		}
		finally
		{
			test.deactivate();
		}
	}
}

/*
 * A live service whose result's set map is also prepared with the server definition's sets, on top
 * of the summary sets the parent constructor prepares.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/**
 * The live service of a load test that also collects the monitored servers' metrics into its result.
 */
public class TestCollectionLiveService extends LiveMetricService
{
	public TestCollectionLiveService(LoadtestResult test)
	{
		super(test);
		getLiveSetMap().prepareSets(test.getDefinition().getServerDefinition());
	}
}

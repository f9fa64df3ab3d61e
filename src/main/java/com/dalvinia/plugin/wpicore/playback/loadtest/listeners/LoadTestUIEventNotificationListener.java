/*
 * Declares the three load test lifecycle callbacks — starting, started and stopped — that each UI
 * listener receives with the test's result.
 */
package com.dalvinia.plugin.wpicore.playback.loadtest.listeners;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

public interface LoadTestUIEventNotificationListener {

    public void testStarting(LoadtestResult result);

    public void testStarted(LoadtestResult result);

    public void testStopped(LoadtestResult result);
}

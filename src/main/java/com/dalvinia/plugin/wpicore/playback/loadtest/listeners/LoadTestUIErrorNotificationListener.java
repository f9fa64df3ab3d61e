/*
 * Bridges load test metrics to error callbacks. On testStarting, it finds the error-list metric in
 * the test's summary set and attaches a listener to that set. The listener passes each sample's
 * non-null error list to the abstract testErrorsRecorded. On testStopped, the listener is taken
 * out and removed from the set. The listener is kept in an AtomicReference so that it is removed
 * only once.
 */
package com.dalvinia.plugin.wpicore.playback.loadtest.listeners;

import com.webperfcenter.util.Error;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Watches the summary metrics of a load test for recorded errors and hands them to subclasses
 */
public abstract class LoadTestUIErrorNotificationListener implements LoadTestUIEventNotificationListener {
    @Override
    public void testStarting(LoadtestResult result) {
        TestSummaryMetricDefinition summary_def = result.getDefinition().getTestSummaryDefinition();
        // A negative index means the summary definition has no error-list metric.
        final int error_list_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
        IMetricSet summary_set = result.getMetricSetMap().getSet(summary_def.getSetId());
        // If either the metric or the summary set is missing, nothing is attached, and the
        // reference is cleared so testStopped does nothing.
        if (error_list_index < 0 || summary_set == null) {
            // There are no error metrics for this load test
            _sample_listener.set(null);
            return;
        }

        MetricSetListener add_this = new MetricSetListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void sampleAdded(IMetricSet metrics, ISample sample) {
                // The metric at the error-list index is read as a list of errors.
                List<Error> errors = (List<Error>) sample.getMetric(error_list_index);
                if (errors == null) {
                    return;
                }
                // Subclasses are called on whichever thread adds the sample.
                testErrorsRecorded(errors);
            }
        };

        // Stored before attaching, so a testStopped that follows can find it and remove it.
        _sample_listener.set(add_this);
        // Attached while holding the storage service's modification lock, so the set is not
        // changed while the listener is added.
        synchronized (MetricStorageService.getModificationLock()) {
            summary_set.addMetricSetListener(add_this);
        }
    }

    @Override
    public void testStarted(LoadtestResult result) {

    }

    @Override
    public void testStopped(LoadtestResult result) {
        // getAndSet makes the removal happen once; a second stop, or a test that attached nothing,
        // returns here.
        MetricSetListener remove_this = _sample_listener.getAndSet(null);
        if (remove_this == null) {
            return;
        }

        TestSummaryMetricDefinition summary_def = result.getDefinition().getTestSummaryDefinition();
        // The set is looked up again from the result, so it must be the same result that was
        // passed to testStarting.
        IMetricSet summary_set = result.getMetricSetMap().getSet(summary_def.getSetId());
        summary_set.removeMetricSetListener(remove_this);
    }

    /**
     * Receives the non-null error list from each summary sample while the test runs.
     */
    protected abstract void testErrorsRecorded(List<Error> errors);

    private final AtomicReference<MetricSetListener> _sample_listener = new AtomicReference<MetricSetListener>();
}

package com.peltanor.serveranalysis.aws;

import com.webperfcenter.trainer.controller.LoadtestController;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.servers.CloudWatchServerMonitorConfiguration;
import com.dalvinia.servers.CloudWatchTagRuleServerMonitorConfiguration;
import com.dalvinia.servers.RDSServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

import software.amazon.awssdk.services.cloudwatch.model.Metric;

/**
 * Load test lifecycle listener for CloudWatch monitoring.
 * Registered via {@link #register()}.
 * Starts/stops the server monitor bridge on test begin/end.
 */
public class CloudWatchLoadTestListener implements LoadtestController.LoadTestLifecycleListener {

    private static final Logger logger = Logger.getLogger(CloudWatchLoadTestListener.class.getName());

    /**
     * Guarded by the class lock in register and unregister, so the listener is added at most once.
     */
    private static boolean _registered = false;
    private static CloudWatchLoadTestListener _instance;
    /**
     * Volatile because it is written by the lifecycle callbacks and read from the pre-poll hook
     * and the UI-thread runnable.
     */
    private volatile CloudWatchServerMonitorBridge _bridge;

    /**
     * Registers this listener with the LoadtestController.
     * Safe to call multiple times (no-op after first call).
     */
    public static synchronized void register() {
        if (!_registered) {
            _instance = new CloudWatchLoadTestListener();
            LoadtestController.addLifecycleListener(_instance);
            _registered = true;
            logger.info("CloudWatch load test lifecycle listener registered");
        }
    }

    /**
     * Unregisters this listener from LoadtestController.
     */
    public static synchronized void unregister() {
        if (_registered && _instance != null) {
            LoadtestController.removeLifecycleListener(_instance);
            _instance = null;
            _registered = false;
            logger.info("CloudWatch load test lifecycle listener unregistered");
        }
    }

    @Override
    public void testStarting(LoadtestController controller) {
        if (!CloudWatchInitializer.isInitialized()) {
            return; // CloudWatch not initialized
        }

        CloudWatchMetricsCollector collector = CloudWatchInitializer.getCurrentCollector();
        if (collector == null) {
            return;
        }

        // Clear discovery cache so each test run re-scans instances
        collector.clearDiscoveryCache();

        LoadtestResult result = controller.getTestResult();
        if (result == null) {
            return;
        }

        try {
            // Collect enabled tag-rule search terms
            List<String> tagTerms = collectEnabledTagTerms();

            long testStartTime = System.currentTimeMillis();
            // Must be assigned before discovery, because discoverAndRegisterInstances registers
            // servers on _bridge.
            _bridge = new CloudWatchServerMonitorBridge(collector, result, testStartTime);

            // Discover resources matching enabled monitoring configurations
            discoverAndRegisterInstances(collector, tagTerms);

            // With tag rules, the bridge starts even when no server matched yet, because the
            // pre-poll hook may find tagged resources later in the run.
            boolean active = _bridge.getServerCount() > 0 || !tagTerms.isEmpty();

            if (active) {
                // Wire up pre-poll hook for tag-based re-discovery if tag rules exist
                if (!tagTerms.isEmpty()) {
                    // The hook keeps the same term list for the whole run, so tag rules enabled
                    // after the test starts are not picked up.
                    _bridge.setPrePollHook(() -> rediscoverTaggedInstances(collector, tagTerms));
                }

                int pollingInterval = collector.getPollingInterval();
                _bridge.start(pollingInterval);
                logger.info("Bridge started with " + _bridge.getServerCount() + " servers"
                    + (tagTerms.isEmpty() ? "" : " and " + tagTerms.size() + " tag rule(s)")
                    + ", polling every " + pollingInterval + "s");

                // Notifies configuration listeners once the registered servers are in place.
                ServerMonitorConfigurationManager.INSTANCE.fireConfigurationStateChanged(null);
            } else {
                logger.info("No EC2/RDS resources discovered and no tag rules - bridge not started");
                _bridge = null;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to start CloudWatch bridge", e);
            // Any failure leaves no bridge, so testStopping does nothing for this run.
            _bridge = null;
        }
    }

    @Override
    public void testStopping(LoadtestController controller) {
        // Does nothing when the bridge never started or failed to start.
        if (_bridge != null) {
            logger.info("Stopping CloudWatch bridge");
            _bridge.stop();
            _bridge = null;
        }
    }

    /**
     * Discovers CloudWatch resources on the current cloud account and registers
     * matches against enabled CloudWatch and RDS monitoring configurations.
     */
    private void discoverAndRegisterInstances(CloudWatchMetricsCollector collector, List<String> tagTerms) {
        // Failures are logged and swallowed, leaving whatever was registered before the error.
        // testStarting then decides from the server count and tag terms.
        try {
            // Skip discovery entirely when there are no enabled rows or tag rules.
            Set<String> selectedIds = collectEnabledCloudWatchInstanceIds();
            Set<String> selectedRdsIds = collectEnabledRdsInstanceIds();
            // Avoids all EC2 and RDS API calls when nothing could match.
            if (selectedIds.isEmpty() && tagTerms.isEmpty() && selectedRdsIds.isEmpty()) {
                logger.info("No enabled CloudWatch rows, tag rules, or RDS rows — skipping discovery");
                return;
            }

            // Without tag terms, EC2 is scanned only when an enabled EC2 row exists. The RDS block
            // below follows the same rule.
            if (!selectedIds.isEmpty() || !tagTerms.isEmpty()) {
                List<EC2ServerAdapter> instances = collector.discoverEC2Instances();
                if (instances != null) {
                    MetricTransformer transformer = new MetricTransformer();
                    for (EC2ServerAdapter instance : instances) {
                        boolean match = selectedIds.contains(instance.getInstanceId())
                            || matchesAnyTerm(instance.getTags(), tagTerms);
                        if (!match) continue;

                        List<String> discoveredWpiNames = discoverCWAgentWpiNames(
                            collector, instance.getInstanceId(), transformer);
                        _bridge.registerServer(instance.getStorageKey(),
                            instance.getInstanceId(), instance.getDisplayName(),
                            discoveredWpiNames);
                    }
                }
            }

            if (!selectedRdsIds.isEmpty() || !tagTerms.isEmpty()) {
                List<RDSServerAdapter> dbs = collector.discoverRDSInstances();
                if (dbs != null) {
                    for (RDSServerAdapter db : dbs) {
                        boolean match = selectedRdsIds.contains(db.getDbInstanceIdentifier())
                            || matchesAnyTerm(db.getTags(), tagTerms);
                        if (!match) continue;
                        _bridge.registerRdsServer(db.getStorageKey(),
                            db.getDbInstanceIdentifier(), db.getDisplayName());
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to discover CloudWatch resources", e);
        }
    }

    /**
     * Collects the DB instance IDs of all enabled RDS monitoring configurations.
     */
    private Set<String> collectEnabledRdsInstanceIds() {
        // Two enabled rows with the same DB instance ID collapse into one entry.
        Set<String> ids = new HashSet<>();
        for (ServerMonitorConfiguration cfg : ServerMonitorConfigurationManager.INSTANCE.getConfigurations()) {
            if (cfg instanceof RDSServerMonitorConfiguration && cfg.isEnabled()) {
                ids.add(((RDSServerMonitorConfiguration) cfg).getDbInstanceId());
            }
        }
        return ids;
    }

    /**
     * Periodic tag re-discovery called before each poll cycle. Finds instances that
     * newly match tag terms but weren't present at test start, then registers them so
     * their data is collected on the next poll.
     */
    private void rediscoverTaggedInstances(CloudWatchMetricsCollector collector,
                                           List<String> terms) {
        // Reads the volatile field once so this whole pass works on one bridge, even if
        // testStopping clears the field in the meantime.
        CloudWatchServerMonitorBridge bridge = _bridge;
        if (bridge == null || !bridge.isRunning()) return;

        // Discovery runs here; the resulting registrations are posted to the
        // SWT UI thread so bridge mutations stay on a single thread.
        List<NewServer> pending = new ArrayList<>();
        List<EC2ServerAdapter> instances = collector.discoverEC2Instances();
        if (instances != null) {
            MetricTransformer transformer = new MetricTransformer();
            for (EC2ServerAdapter instance : instances) {
                if (bridge.isRegistered(instance.getInstanceId())) continue;
                if (!matchesAnyTerm(instance.getTags(), terms)) continue;
                List<String> wpiNames = discoverCWAgentWpiNames(
                    collector, instance.getInstanceId(), transformer);
                pending.add(new NewServer(instance.getStorageKey(),
                    instance.getInstanceId(), instance.getDisplayName(), wpiNames));
            }
        }

        List<NewRdsServer> pendingRds = new ArrayList<>();
        List<RDSServerAdapter> dbs = collector.discoverRDSInstances();
        if (dbs != null) {
            for (RDSServerAdapter db : dbs) {
                if (bridge.isRdsRegistered(db.getDbInstanceIdentifier())) continue;
                if (!matchesAnyTerm(db.getTags(), terms)) continue;
                pendingRds.add(new NewRdsServer(db.getStorageKey(),
                    db.getDbInstanceIdentifier(), db.getDisplayName()));
            }
        }

        if (pending.isEmpty() && pendingRds.isEmpty()) return;

        Display display = Display.getDefault();
        // With no usable display, this cycle's finds are dropped. They are still unregistered, so
        // the next poll finds and queues them again.
        if (display == null || display.isDisposed()) return;
        display.asyncExec(() -> {
            // Compares against the bridge captured when discovery began. If the test stopped, or a
            // new test replaced the bridge before this runnable ran, the whole batch is dropped,
            // so registrations never land on a later run's bridge.
            if (_bridge != bridge || !bridge.isRunning()) return;  // bridge gone/stopped
            for (NewServer ns : pending) {
                bridge.registerServer(ns.storageKey, ns.instanceId,
                    ns.displayName, ns.wpiNames);
            }
            for (NewRdsServer ns : pendingRds) {
                bridge.registerRdsServer(ns.storageKey, ns.dbInstanceId, ns.displayName);
            }
            logger.info("Tag re-discovery registered " + (pending.size() + pendingRds.size())
                + " new resource(s)");
            ServerMonitorConfigurationManager.INSTANCE
                .fireConfigurationStateChanged(null);
        });
    }

    /**
     * With an empty term list this is always false, so only explicit ID matches register
     * resources.
     */
    private static boolean matchesAnyTerm(Map<String, String> tags, List<String> terms) {
        for (String term : terms) {
            if (EC2ServerAdapter.tagValuesContain(tags, term)) {
                return true;
            }
        }
        return false;
    }

    /** Immutable value object carried from the background discovery call to the
     *  async registration step that runs on the UI thread. */
    private static final class NewServer {
        final String storageKey;
        final String instanceId;
        final String displayName;
        final List<String> wpiNames;

        NewServer(String storageKey, String instanceId, String displayName, List<String> wpiNames) {
            this.storageKey = storageKey;
            this.instanceId = instanceId;
            this.displayName = displayName;
            this.wpiNames = wpiNames;
        }
    }

    /** Immutable value object for a discovered RDS instance pending UI-thread registration. */
    private static final class NewRdsServer {
        final String storageKey;
        final String dbInstanceId;
        final String displayName;

        NewRdsServer(String storageKey, String dbInstanceId, String displayName) {
            this.storageKey = storageKey;
            this.dbInstanceId = dbInstanceId;
            this.displayName = displayName;
        }
    }

    /** Collects all enabled CloudWatch monitoring configuration instance IDs. */
    private Set<String> collectEnabledCloudWatchInstanceIds() {
        Set<String> ids = new HashSet<>();
        for (ServerMonitorConfiguration cfg : ServerMonitorConfigurationManager.INSTANCE.getConfigurations()) {
            if (cfg instanceof CloudWatchServerMonitorConfiguration && cfg.isEnabled()) {
                ids.add(((CloudWatchServerMonitorConfiguration) cfg).getInstanceId());
            }
        }
        return ids;
    }

    /** Collects all enabled CloudWatch tag-rule search terms. */
    private List<String> collectEnabledTagTerms() {
        // A list, not a set, so duplicate terms are kept. They only cause repeated checks.
        List<String> terms = new ArrayList<>();
        for (ServerMonitorConfiguration cfg : ServerMonitorConfigurationManager.INSTANCE.getConfigurations()) {
            if (cfg instanceof CloudWatchTagRuleServerMonitorConfiguration && cfg.isEnabled()) {
                terms.add(((CloudWatchTagRuleServerMonitorConfiguration) cfg).getSearchTerm());
            }
        }
        return terms;
    }

    /**
     * Discovers CWAgent metrics for an EC2 instance and returns their unique WPI names.
     * Only metrics with a WPI mapping are returned.
     * Raw names without a mapping get logged at FINE level so they can be added to MetricTransformer.
     */
    private List<String> discoverCWAgentWpiNames(CloudWatchMetricsCollector collector,
                                                  String instanceId,
                                                  MetricTransformer transformer) {
        List<Metric> metrics = collector.discoverCWAgentMetricsForInstance(instanceId);
        // Two raw metrics that map to the same WPI name give one entry, and first-seen order is
        // kept.
        Set<String> wpiNames = new LinkedHashSet<>();
        for (Metric m : metrics) {
            String wpiName = transformer.getWpiMetricName(m.metricName());
            // An unchanged name is treated as having no WPI mapping, so only translated names are
            // returned.
            if (!wpiName.equals(m.metricName())) {
                wpiNames.add(wpiName);
            } else {
                // Raw CWAgent metric name has no WPI mapping - log so it can be added
                logger.fine("CWAgent metric '" + m.metricName()
                    + "' has no WPI mapping — add to MetricTransformer to display it");
            }
        }
        return new ArrayList<>(wpiNames);
    }
}

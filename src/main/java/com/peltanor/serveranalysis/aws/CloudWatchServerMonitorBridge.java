package com.peltanor.serveranalysis.aws;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SampleSaveEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.servers.ServerMonitorType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bridge between CloudWatch polling and the WPI ServerMonitor storage system.
 * 
 * This class:
 * 1. Maps CloudWatch metrics to WPI ServerMetricDefinition slots
 * 2. Creates ISample objects from CloudWatch data
 * 3. Stores samples through MetricStorageService
 * 
 */
public class CloudWatchServerMonitorBridge {

    private static final Logger logger = Logger.getLogger(CloudWatchServerMonitorBridge.class.getName());

    // =====================================================================
    // Base metric index constants
    // These map CloudWatch metric names to WPI sample slot indices for EC2
    // =====================================================================
    static final int IDX_ELAPSED_TIME      = 0;
    /**
     * These indices are slot positions in the EC2 sample, so they must follow the order of the
     * addDefinition calls in registerServer. ELAPSED_TIME is slot 0 and the eight CloudWatch
     * metrics are slots 1 to 8.
     */
    static final int IDX_CPU_PCT           = 1;
    static final int IDX_NETWORK_BYTES_RX  = 2;
    static final int IDX_NETWORK_BYTES_TX  = 3;
    static final int IDX_DISK_READS_PERSEC   = 4;
    static final int IDX_DISK_WRITES_PERSEC  = 5;
    static final int IDX_NETWORK_PACKETS_RX  = 6;
    static final int IDX_NETWORK_PACKETS_TX  = 7;
    static final int IDX_DISK_QUEUE_LENGTH   = 8;
    static final int NUM_BASE_METRICS        = 9;

    /** Map from CloudWatch metric name → WPI metric index (for base/EC2 metrics). */
    private static final Map<String, Integer> BASE_METRIC_INDEX_MAP;
    static {
        // Four names here also appear in WPI_NAME_TO_DEFINITION. registerServer checks this map
        // first, so those names always keep their base slot and never get a second one.
        Map<String, Integer> m = new HashMap<>();
        m.put("cpuTimeSeries",             IDX_CPU_PCT);
        m.put("networkInTimeSeries",       IDX_NETWORK_BYTES_RX);
        m.put("networkOutTimeSeries",      IDX_NETWORK_BYTES_TX);
        m.put("diskReadOpsTimeSeries",     IDX_DISK_READS_PERSEC);
        m.put("diskWriteOpsTimeSeries",    IDX_DISK_WRITES_PERSEC);
        m.put("networkPacketsInTimeSeries",  IDX_NETWORK_PACKETS_RX);
        m.put("networkPacketsOutTimeSeries", IDX_NETWORK_PACKETS_TX);
        m.put("diskQueueTimeSeries",       IDX_DISK_QUEUE_LENGTH);
        BASE_METRIC_INDEX_MAP = Collections.unmodifiableMap(m);
    }

    /** wpi-agent metric name → PredefinedMetricDefinition constant.
     *  Used to create WPI metric slots for discovered wpi-agent metrics. */
    private static final Map<String, PredefinedMetricDefinition> WPI_NAME_TO_DEFINITION;
    static {
        Map<String, PredefinedMetricDefinition> m = new HashMap<>();
        m.put("memoryTimeSeries",            PredefinedMetricDefinition.MEMORY_PCT);
        m.put("diskIoTimeSeries",            PredefinedMetricDefinition.DISK_PCT_IOTIME);
        m.put("diskUsageTimeSeries",         PredefinedMetricDefinition.DISK_USAGE_PCT);
        m.put("diskQueueTimeSeries",         PredefinedMetricDefinition.DISK_QUEUE_LENGTH);
        m.put("networkPacketsInTimeSeries",  PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC);
        m.put("networkPacketsOutTimeSeries", PredefinedMetricDefinition.NETWORK_PACKETS_TX_PERSEC);
        m.put("diskReadOpsTimeSeries",       PredefinedMetricDefinition.DISK_READS_PERSEC);
        m.put("diskWriteOpsTimeSeries",      PredefinedMetricDefinition.DISK_WRITES_PERSEC);
        WPI_NAME_TO_DEFINITION = Collections.unmodifiableMap(m);
    }

    /** WPI metric names that represent percentages (0-100). */
    private static final Set<String> PERCENTAGE_METRICS;
    static {
        Set<String> s = new HashSet<>();
        s.add("cpuTimeSeries");
        s.add("memoryTimeSeries");
        s.add("diskIoTimeSeries");
        s.add("diskUsageTimeSeries");
        PERCENTAGE_METRICS = Collections.unmodifiableSet(s);
    }

    private final CloudWatchMetricsCollector _collector;
    private final LoadtestResult _result;
    private final long _test_start_time;
    
    private ScheduledExecutorService _scheduler;
    private volatile boolean _running = false;

    /**
     * Optional hook run before each poll cycle.
     */
    private volatile Runnable _prePollHook;

    // storageKey → WPI setId (set numbers for sample types)
    private final Map<String, Integer> _server_set_ids = new ConcurrentHashMap<>();

    // AWS instanceId/dbInstanceId → storageKey
    private final Map<String, String> _instance_id_to_storage_key = new ConcurrentHashMap<>();

    // List of instance IDs for CloudWatch polling
    private final List<String> _instance_ids = new CopyOnWriteArrayList<>();

    // List of RDS instance IDs for CloudWatch polling
    private final List<String> _rds_instance_ids = new CopyOnWriteArrayList<>();

    // Per-server metric index maps: storageKey → (metricName → WPI index)
    private final Map<String, Map<String, Integer>> _server_metric_index_maps = new ConcurrentHashMap<>();

    // Per-server total metric counts: storageKey → numMetrics
    private final Map<String, Integer> _server_num_metrics = new ConcurrentHashMap<>();

    /**
     * Create a new bridge.
     * 
     * @param collector The CloudWatch metrics collector to poll
     * @param result The LoadtestResult to store samples in
     * @param testStartTime Test start time in milliseconds
     */
    public CloudWatchServerMonitorBridge(CloudWatchMetricsCollector collector, 
                                          LoadtestResult result, 
                                          long testStartTime) {
        this._collector = collector;
        this._result = result;
        this._test_start_time = testStartTime;
    }

    /**
     * Register a server for CloudWatch monitoring.
     * Must be called for each server before starting the poller.
     * 
     * @param id Storage key for the server
     * @param instanceId EC2 instance identifier
     * @param displayName Human-readable display name for charts
     * @param discoveredWpiMetricNames List of wpi-agent metric names found during
     *        discovery (e.g. memoryTimeSeries, diskIoTimeSeries).
     *        These are added as additional WPI metric slots.
     */
    public void registerServer(String id, String instanceId, String displayName,
                               List<String> discoveredWpiMetricNames) {
        
        // This is the same lock storeSample takes, so a sample cannot be scheduled while sets are
        // being added. A repeated id returns at once, and a different instanceId given with it is
        // never polled.
        synchronized (MetricStorageService.getModificationLock()) {
            if (_server_set_ids.containsKey(id)) {
                return; // Already registered
            }
            
            LoadtestResultDefinition definition = _result.getDefinition();
            
            // Create WPI set for this EC2 instance
            int setId = definition.getNextSetID();
            ServerMetricDefinition serverDef = new ServerMetricDefinition(
                setId, displayName, ServerMonitorType.CLOUDWATCH);
            
            // Build the metric index map for this server
            Map<String, Integer> metricIndexMap = new HashMap<>(BASE_METRIC_INDEX_MAP);
            
            // Add base CloudWatch metric slots (indices 0-8)
            serverDef.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
            serverDef.addDefinition(PredefinedMetricDefinition.CPU_PCT);
            serverDef.addDefinition(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC);
            serverDef.addDefinition(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC);
            serverDef.addDefinition(PredefinedMetricDefinition.DISK_READS_PERSEC);
            serverDef.addDefinition(PredefinedMetricDefinition.DISK_WRITES_PERSEC);
            serverDef.addDefinition(PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC);
            serverDef.addDefinition(PredefinedMetricDefinition.NETWORK_PACKETS_TX_PERSEC);
            serverDef.addDefinition(PredefinedMetricDefinition.DISK_QUEUE_LENGTH);
            
            // Discovered slots start at 9, right after the base slots. The list must not be null.
            // An empty list gives a 9-slot sample.
            int nextIdx = NUM_BASE_METRICS; // 9
            
            // Add discovered wpi-agent metric slots
            for (String wpiMetricName : discoveredWpiMetricNames) {
                // Skip if this is a base metric (already handled)
                if (BASE_METRIC_INDEX_MAP.containsKey(wpiMetricName)) {
                    continue;
                }
                // A name with no predefined definition gets no slot, and createSample later drops
                // its values. A name listed twice gets two slots, and the map keeps the later
                // index.
                PredefinedMetricDefinition predefined = WPI_NAME_TO_DEFINITION.get(wpiMetricName);
                if (predefined != null) {
                    serverDef.addDefinition(predefined);
                    metricIndexMap.put(wpiMetricName, nextIdx);
                    nextIdx++;
                } else {
                    logger.fine("No PredefinedMetricDefinition for " + wpiMetricName +
                               " — skipping (add mapping to WPI_NAME_TO_DEFINITION)");
                }
            }
            
            // Equals 9 plus the number of mapped discovered names. For example, memoryTimeSeries
            // and diskUsageTimeSeries give 11.
            final int totalMetrics = nextIdx;
            
            // Store per-server metric index map and count
            _server_metric_index_maps.put(id, metricIndexMap);
            _server_num_metrics.put(id, totalMetrics);
            
            // Add to server definition and metric set map
            List<ServerMetricDefinition> servers = 
                definition.getServerDefinition().getServerMetricDefinitions();
            
            // Remove any previous CloudWatch entries with no metrics
            servers.removeIf(d -> d.serverMonitorType() == ServerMonitorType.CLOUDWATCH
                    && d.getDefinitionList().isEmpty());
            
            servers.add(serverDef);
            // Sets must be prepared before the first sample arrives. Otherwise storeSample finds
            // no set for this id and drops the sample without a warning.
            _result.getMetricSetMap().prepareSets(serverDef);
            
            // Propagate to live metric set map so new samples can be stored
            com.dalvinia.datamodel.metrics.operation.LiveMetricService liveService =
                com.dalvinia.datamodel.metrics.operation.LiveMetricService.getActiveInstance();
            if (liveService != null) {
                liveService.getLiveSetMap().prepareSets(serverDef);
            }
            
            // Track this server keyed by the storage key
            _server_set_ids.put(id, setId);
            // Map instance ID back to the storage key for polling lookups
            _instance_id_to_storage_key.put(instanceId, id);
            // Added last, so the poller never asks for an instance whose index map, count, set id
            // and prepared sets are not yet in place.
            _instance_ids.add(instanceId);
            
            logger.info("Registered CloudWatch server: " + displayName + 
                       " (setId=" + setId + ", metrics=" + totalMetrics + ")");
        }
    }

    // ---- RDS registration ----

    /**
     * Register an RDS database for CloudWatch monitoring.
     * Creates a ServerMetricDefinition with 11 metric slots (ELAPSED_TIME + 10 metrics).
     *
     * @param id            storage key for the database
     * @param dbInstanceId  RDS DB instance identifier
     * @param displayName   human-readable label
     */
    public void registerRdsServer(String id, String dbInstanceId, String displayName) {

        synchronized (MetricStorageService.getModificationLock()) {
            if (_server_set_ids.containsKey(id)) {
                return;
            }

            LoadtestResultDefinition definition = _result.getDefinition();

            int setId = definition.getNextSetID();
            ServerMetricDefinition serverDef = new ServerMetricDefinition(
                setId, displayName, ServerMonitorType.CLOUDWATCH);

            // Build the metric index map for this RDS server.
            Map<String, Integer> metricIndexMap = new HashMap<>();

            serverDef.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
            // index 0 is always ELAPSED_TIME
            serverDef.addDefinition(PredefinedMetricDefinition.CPU_PCT);
            // The RDS layout differs from the EC2 constants: disk reads are slot 5 here but 4 on
            // EC2. createSample reads the per-server map, so each layout is used only for its own
            // server.
            metricIndexMap.put("cpuTimeSeries", 1);

            serverDef.addDefinition(PredefinedMetricDefinition.DISK_USAGE_PCT);
            metricIndexMap.put("diskUsageTimeSeries", 2);

            // Network (bytes/sec)
            serverDef.addDefinition(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC);
            metricIndexMap.put("networkInTimeSeries", 3);

            serverDef.addDefinition(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC);
            metricIndexMap.put("networkOutTimeSeries", 4);

            // Disk I/O (ops/sec)
            serverDef.addDefinition(PredefinedMetricDefinition.DISK_READS_PERSEC);
            metricIndexMap.put("diskReadOpsTimeSeries", 5);

            serverDef.addDefinition(PredefinedMetricDefinition.DISK_WRITES_PERSEC);
            metricIndexMap.put("diskWriteOpsTimeSeries", 6);

            // DB connections
            serverDef.addDefinition(PredefinedMetricDefinition.RDS_DATABASE_CONNECTIONS);
            metricIndexMap.put("rdsConnectionsTimeSeries", 7);

            // Freeable memory
            serverDef.addDefinition(PredefinedMetricDefinition.RDS_FREEABLE_MEMORY);
            metricIndexMap.put("rdsFreeableMemoryTimeSeries", 8);

            // Free storage space
            serverDef.addDefinition(PredefinedMetricDefinition.RDS_FREE_STORAGE_SPACE);
            metricIndexMap.put("rdsFreeStorageTimeSeries", 9);

            // Replica lag
            serverDef.addDefinition(PredefinedMetricDefinition.RDS_REPLICA_LAG);
            metricIndexMap.put("rdsReplicaLagTimeSeries", 10);

            // 11 metric slots total: ELAPSED_TIME + 10 metrics
            final int totalMetrics = 11;

            // Store per-server metric index map and count
            _server_metric_index_maps.put(id, metricIndexMap);
            // Must equal the number of addDefinition calls above, which is 11. A map index at or
            // beyond this count would not fit in the Sample.
            _server_num_metrics.put(id, totalMetrics);

            List<ServerMetricDefinition> servers =
                definition.getServerDefinition().getServerMetricDefinitions();

            // Drops CloudWatch entries left with no metric definitions. serverDef already has its
            // slots and is added afterwards, so it is never removed here.
            servers.removeIf(d -> d.serverMonitorType() == ServerMonitorType.CLOUDWATCH
                    && d.getDefinitionList().isEmpty());

            servers.add(serverDef);
            _result.getMetricSetMap().prepareSets(serverDef);

            // Propagate to live metric set map
            com.dalvinia.datamodel.metrics.operation.LiveMetricService liveService =
                com.dalvinia.datamodel.metrics.operation.LiveMetricService.getActiveInstance();
            if (liveService != null) {
                liveService.getLiveSetMap().prepareSets(serverDef);
            }

            _server_set_ids.put(id, setId);
            // Map DB instance ID back to the storage key for polling lookups
            _instance_id_to_storage_key.put(dbInstanceId, id);
            _rds_instance_ids.add(dbInstanceId);

            logger.info("Registered CloudWatch RDS server: " + displayName +
                       " (setId=" + setId + ", metrics=" + totalMetrics + ")");
        }
    }

    /**
     * Check whether a server with the given dbInstanceId is already registered.
     */
    public boolean isRdsRegistered(String dbInstanceId) {
        // EC2 and RDS ids share one map, so this also returns true for a registered EC2 instance
        // id.
        return _instance_id_to_storage_key.containsKey(dbInstanceId);
    }

    /**
     * Start polling CloudWatch for metrics.
     * 
     * @param pollingIntervalSeconds Polling interval in seconds
     */
    public void start(int pollingIntervalSeconds) {
        // A second call while running is ignored, so changing the interval needs stop() first.
        // pollingIntervalSeconds must be positive, because scheduleWithFixedDelay rejects zero or
        // negative delays.
        if (_running) {
            return;
        }
        
        _running = true;
        _scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CloudWatch-Poller");
            // Daemon thread, so the JVM can exit even if stop() is never called.
            t.setDaemon(true);
            return t;
        });
        
        // Initial delay of 5 seconds, then use fixed interval
        _scheduler.scheduleWithFixedDelay(this::pollAndStore, 
            5, pollingIntervalSeconds, TimeUnit.SECONDS);
        
        logger.info("CloudWatch polling started with " + pollingIntervalSeconds + "s interval");
    }

    /**
     * Stop polling.
     */
    public void stop() {
        // Cleared before shutdown, so a run that starts after this does nothing.
        _running = false;
        if (_scheduler != null) {
            _scheduler.shutdown();
            try {
                // Waits at most 5 seconds for a poll in progress. If the poll is still running,
                // stop() returns anyway.
                _scheduler.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                _scheduler.shutdownNow();
                // Restores the interrupt flag for the caller after forcing shutdown.
                Thread.currentThread().interrupt();
            }
        }
        logger.info("CloudWatch polling stopped");
    }

    /**
     * Poll all servers and store samples.
     */
    private void pollAndStore() {
        // A run already queued when stop() cleared the flag returns here without polling.
        if (!_running) return;

        // Run the pre-poll hook (tag re-discovery) before each poll so that
        // servers registered after the test began are picked up.
        Runnable hook = _prePollHook;
        if (hook != null) {
            try {
                // Runs on the poller thread before the empty check, so servers the hook registers
                // are polled in this same cycle.
                hook.run();
            } catch (Exception e) {
                logger.log(Level.WARNING, "CloudWatch tag re-discovery failed", e);
            }
        }

        if (_instance_ids.isEmpty() && _rds_instance_ids.isEmpty()) {
            return;
        }

        // Exceptions are caught so the schedule keeps running. With scheduleWithFixedDelay, an
        // exception that escapes the task cancels all later runs. Errors are not caught here.
        try {
            long now = System.currentTimeMillis();
            // Computed once per cycle, so EC2 and RDS samples from one poll share the same elapsed
            // time. The time comes from the local clock at poll time, in the same milliseconds as
            // testStartTime.
            long elapsed_time = snapToSamplePeriod(now - _test_start_time);

            // Poll EC2 instances
            if (!_instance_ids.isEmpty()) {
                Map<String, Map<String, Double>> all_metrics =
                    _collector.collectMetrics(_instance_ids);
                // EC2 and RDS share one try block. If EC2 collection throws, RDS is skipped for
                // this cycle.
                storeCollectedMetrics(all_metrics, elapsed_time);
            }

            // Poll RDS instances
            if (!_rds_instance_ids.isEmpty()) {
                Map<String, Map<String, Double>> rds_metrics =
                    _collector.collectRdsMetrics(_rds_instance_ids);
                storeCollectedMetrics(rds_metrics, elapsed_time);
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Error during CloudWatch poll", e);
        }
    }

    /**
     * Store a batch of collected metrics into WPI sample sets.
     * Entries with no storage key or set ID mapping are skipped with a warning.
     */
    private void storeCollectedMetrics(Map<String, Map<String, Double>> metrics,
                                       long elapsedTime) {
        for (Map.Entry<String, Map<String, Double>> entry : metrics.entrySet()) {
            String instanceId = entry.getKey();
            Map<String, Double> server_metrics = entry.getValue();

            // Collector results are keyed by AWS instance id, which must map back to a registered
            // storage key.
            String storageKey = _instance_id_to_storage_key.get(instanceId);
            if (storageKey == null) {
                logger.warning("No storageKey for id " + instanceId);
                continue;
            }

            Integer setId = _server_set_ids.get(storageKey);
            if (setId == null) {
                logger.warning("No setId for storageKey " + storageKey);
                continue;
            }

            ISample sample = createSample(storageKey, server_metrics, elapsedTime);
            storeSample(sample, setId);
        }
    }

    /**
     * Snap elapsedTime to the nearest sample period so every server's samples
     * fall in the same time bucket.
     */
    private long snapToSamplePeriod(long elapsed_time) {
        long samplePeriodMs = _result.getLoadProfile().getSamplePeriod();
        // A zero or negative period means no snapping, so the raw elapsed time is stored.
        if (samplePeriodMs <= 0) return elapsed_time;
        // Rounds half up to the nearest period. With a 10000 ms period, 14999 gives 10000, 15000
        // gives 20000, and -4000 gives 0.
        return Math.round((double) elapsed_time / samplePeriodMs) * samplePeriodMs;
    }

    /**
     * Create a WPI sample from CloudWatch metrics.
     * Uses per-server metric index maps to support the different
     * sample layouts of registered servers.
     */
    private ISample createSample(String storageKey,
                                          Map<String, Double> metrics, 
                                          long elapsed_time) {
        // Look up per-server metric index info
        Map<String, Integer> index_map = _server_metric_index_maps.get(storageKey);
        // Both values are stored together at registration. The base EC2 layout is only a fallback.
        Integer numMetrics = _server_num_metrics.get(storageKey);
        
        // Fallback to base if not found (shouldn't happen)
        if (index_map == null || numMetrics == null) {
            index_map = BASE_METRIC_INDEX_MAP;
            numMetrics = NUM_BASE_METRICS;
        }
        
        // Slot count comes from registration, so every index in index_map fits.
        Sample sample = new Sample(numMetrics);
        
        // Store elapsed time at index 0
        sample.setMetric(IDX_ELAPSED_TIME, elapsed_time);
        
        // Store metrics using the server's index map
        for (Map.Entry<String, Double> entry : metrics.entrySet()) {
            Integer idx = index_map.get(entry.getKey());
            // Collector metrics with no slot in this server's layout are ignored, for example
            // packet counts for RDS.
            if (idx == null) continue; // Skip metrics not in this server's map
            
            Double value = entry.getValue();
            // Null or NaN values leave the slot unset instead of storing a number.
            if (value != null && !value.isNaN()) {
                // Percentages are stored as int: 42.5 becomes 43 and 42.4 becomes 42. All other
                // metrics are rounded to long, so a fractional value such as 0.4 stores 0.
                if (PERCENTAGE_METRICS.contains(entry.getKey())) {
                    // Percentage metrics (CPU, Memory, DiskIO, DiskUsage):
                    // rounded and stored as int
                    sample.setMetric(idx, (int) Math.round(value));
                } else {
                    // Non-percentage metrics: round to long
                    sample.setMetric(idx, Math.round(value));
                }
            }
        }
        
        return sample;
    }

    /**
     * Store a sample in the WPI storage system.
     * Also writes to the LIVE metric set map so charts update during test execution.
     */
    private void storeSample(ISample sample, int setId) {
        // Same lock as registration, so sets cannot change while a sample is being scheduled.
        synchronized (MetricStorageService.getModificationLock()) {
            // Store in the result's metric set map
            IMetricSet metricSet = _result.getMetricSetMap().getSet(setId);
            if (metricSet != null) {
                // Skipped when the set is not prepared for this id. The same sample object goes to
                // both the result set and the live set.
                MetricStorageService.schedule(
                    new SampleSaveEvent(SaveSchedulingPriority.LIVE_SAVE, sample, metricSet));
            }
            // Also store in the live metric set map (for real-time chart updates)
            com.dalvinia.datamodel.metrics.operation.LiveMetricService liveService =
                com.dalvinia.datamodel.metrics.operation.LiveMetricService.getActiveInstance();
            // With no active live service, samples go only to the result map.
            if (liveService != null) {
                IMetricSet liveSet = liveService.getLiveSetMap().getSet(setId);
                if (liveSet != null) {
                    MetricStorageService.schedule(
                        new SampleSaveEvent(SaveSchedulingPriority.LIVE_SAVE, sample, liveSet));
                }
            }
        }
    }

    /**
     * Check if polling is active.
     */
    public boolean isRunning() {
        return _running;
    }

    /**
     * Get the number of servers being monitored.
     */
    public int getServerCount() {
        // Counts EC2 and RDS servers together.
        return _server_set_ids.size();
    }

    /**
     * Check if an instance is registered.
     */
    public boolean isRegistered(String id) {
        // The argument is matched against AWS instance ids, not storage keys. RDS ids match too.
        return _instance_id_to_storage_key.containsKey(id);
    }

    /**
     * Set a hook that runs before each CloudWatch poll.
     */
    public void setPrePollHook(Runnable hook) {
        // Volatile, so the poller sees the new hook on its next cycle. Passing null disables the
        // hook.
        this._prePollHook = hook;
    }
}

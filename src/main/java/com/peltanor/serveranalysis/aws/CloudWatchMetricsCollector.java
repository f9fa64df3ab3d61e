/*
 * Gathers AWS CloudWatch readings for EC2 instances and RDS databases across the configured
 * regions and returns, per server id, a map of metric name to one value per metric. For EC2,
 * collectMetrics narrows the ids to EC2 instance ids, discovering them by tag when none are given.
 * It caps the list and submits one task per region to a fixed thread pool. Each regional task
 * lists that region's running instances, builds one GetMetricData query per instance from base
 * EC2, discovered CWAgent and attached-volume metrics, keeps complete results and folds them into
 * named values. For RDS, discoverRDSInstances records each database's owning region and allocated
 * storage, which collectRdsMetrics later uses to skip foreign regions and derive a disk-usage
 * percentage. AWS clients are cached per region id and built lazily with credentials from static
 * keys, a profile or an assumed role; updateConfiguration and shutdown close and drop them.
 */
package com.peltanor.serveranalysis.aws;

import com.peltanor.serveranalysis.IServerMetricsCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import software.amazon.awssdk.services.cloudwatch.model.DimensionFilter;
import software.amazon.awssdk.services.cloudwatch.model.GetMetricDataRequest;
import software.amazon.awssdk.services.cloudwatch.model.GetMetricDataResponse;
import software.amazon.awssdk.services.cloudwatch.model.ListMetricsRequest;
import software.amazon.awssdk.services.cloudwatch.model.ListMetricsResponse;
import software.amazon.awssdk.services.cloudwatch.model.Metric;
import software.amazon.awssdk.services.cloudwatch.model.MetricDataResult;
import software.amazon.awssdk.services.cloudwatch.model.StatusCode;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesResponse;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import software.amazon.awssdk.services.ec2.model.MonitoringState;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.Volume;
import software.amazon.awssdk.services.rds.RdsClient;
import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.DescribeDbInstancesRequest;
import software.amazon.awssdk.services.rds.model.DescribeDbInstancesResponse;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.GetCallerIdentityResponse;

/**
 * Collects metrics from AWS CloudWatch for EC2 and RDS instances.
 *
 * <p>Uses the AWS SDK for Java v2 to query CloudWatch metrics. Supports
 * authentication via access keys or a named profile, optionally assuming an IAM role.
 *
 * @see CloudWatchConfiguration
 * @see MetricTransformer
 * @see CloudWatchQueryBuilder
 */
public class CloudWatchMetricsCollector implements IServerMetricsCollector {

    private static final Logger logger = Logger.getLogger(CloudWatchMetricsCollector.class.getName());
    
    /**
     * Fallback cap used by maxInstances whenever the system property is absent, unparseable or not
     * positive.
     */
    private static final int DEFAULT_MAX_INSTANCES = 500;
    
    // EC2 DescribeInstances page size
    private static final int DISCOVERY_PAGE_SIZE = 1000;

    // Maximum metric queries per instance request
    private static final int MAX_METRICS_PER_INSTANCE = 25;
    /**
     * Upper bound on each wait in the collection loops. A region that misses it is cancelled and
     * contributes nothing to that cycle. Waits run one after another, so a region's clock starts
     * only when the loop reaches its future.
     */
    private static final int COLLECTION_TIMEOUT_SECONDS = 30;
    /**
     * With more configured regions than threads, the extra regional tasks queue until a thread
     * frees. The EC2 and RDS collection paths share this pool.
     */
    private static final int THREAD_POOL_SIZE = 5;

    /**
     * Not final because initialize and updateConfiguration both replace it after construction.
     */
    private CloudWatchConfiguration configuration;
    private final CloudWatchQueryBuilder queryBuilder;
    private final MetricTransformer metricTransformer;
    private final RetryHandler retryHandler;
    private final IAMPermissionValidator permissionValidator;
    /**
     * Keyed by region id string, so computeIfAbsent in getCloudWatchClient yields at most one
     * client per region until the map is cleared.
     */
    private final Map<String, CloudWatchClient> cloudWatchClients;
    private final Map<String, Ec2Client> ec2Clients;
    private final Map<String, RdsClient> rdsClients;
    /**
     * Created once in the constructor and owned by this collector. After shutdown it accepts no
     * tasks, which is why collection entry points check isSupported and therefore the closed flag
     * first.
     */
    private final ExecutorService executor;
    
    /**
     * Maximum EC2 instances monitored per polling cycle (across all regions).
     * Instances beyond this are skipped for the cycle; this cap prevents unbounded
     * API usage and memory on very large accounts. Override with system property
     * {@code -Dwpi.cloudwatch.maxInstances} to raise/lower it.
     */
    private static int maxInstances() {
        // Integer.getInteger returns null when the property is missing or not a valid integer.
        // Null, zero and negative values all fall back to 500. For example,
        // -Dwpi.cloudwatch.maxInstances=0 still yields 500, while 50 yields 50.
        Integer override = Integer.getInteger("wpi.cloudwatch.maxInstances");
        return (override != null && override > 0) ? override : DEFAULT_MAX_INSTANCES;
    }

    /**
     * Volatile so a shutdown on one thread is seen by isSupported on collector or pool threads
     * without extra locking.
     */
    private volatile boolean closed = false;

    // When configured with role_arn, we cache one STS client per collector and let
    // STS auto-refresh assumed-credentials when they expire.
    private StsClient stsClient;

    // dbInstanceIdentifier -> total allocated storage (bytes) cache for disk usage calculation
    private final Map<String, Long> rdsAllocatedStorageCache = new ConcurrentHashMap<>();
    // dbInstanceIdentifier -> region id where that database was discovered, so metrics are
    // collected only in the owning region
    private final Map<String, String> rdsRegionCache = new ConcurrentHashMap<>();
    // Human-readable reasons RDS discovery was skipped/failed (e.g. missing rds:DescribeDBInstances).
    private final List<String> rdsDiscoveryWarnings = java.util.Collections.synchronizedList(new ArrayList<>());

    // instanceId -> list of CWAgent metrics discovered via ListMetrics (cached)
    private final Map<String, List<Metric>> cwAgentMetricsCache = new ConcurrentHashMap<>();

    // instanceId -> list of attached EBS volume IDs (cached)
    private final Map<String, List<String>> volumeIdsCache = new ConcurrentHashMap<>();

    /**
     * Builds helpers once from the given configuration. The query builder takes its query delay
     * from this first configuration only. Replacing the configuration later through initialize or
     * updateConfiguration changes other settings but keeps this builder.
     */
    public CloudWatchMetricsCollector(CloudWatchConfiguration configuration) {
        this.configuration = configuration;
        this.queryBuilder = new CloudWatchQueryBuilder(configuration.getQueryDelaySeconds());
        this.metricTransformer = new MetricTransformer();
        this.retryHandler = new RetryHandler();
        this.permissionValidator = new IAMPermissionValidator();
        this.cloudWatchClients = new ConcurrentHashMap<>();
        this.ec2Clients = new ConcurrentHashMap<>();
        this.rdsClients = new ConcurrentHashMap<>();
        // The fixed pool of five threads lives until shutdown is called, so every instance must
        // eventually be shut down to release them.
        this.executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
    }

    @Override
    public String getCollectorType() {
        return "CloudWatch";
    }

    @Override
    public void initialize(Map<String, Object> config) {
        // Swaps in a new configuration only when the map holds a CloudWatchConfiguration under the
        // key "configuration"; anything else keeps the current one. Unlike updateConfiguration,
        // this closes no clients and clears no caches, so existing per-region clients keep their
        // old credentials.
        if (config != null && config.containsKey("configuration")) {
            Object configObj = config.get("configuration");
            if (configObj instanceof CloudWatchConfiguration) {
                this.configuration = (CloudWatchConfiguration) configObj;
            }
        }
    }

    @Override
    public int getPollingInterval() {
        return configuration.getPollingIntervalSeconds();
    }

    @Override
    public boolean supportsMetric(String metricName) {
        if (metricName == null) {
            return false;
        }
        
        // Accepts both the raw CloudWatch or CWAgent metric names and the series names that
        // getAvailableMetrics advertises. A caller may therefore ask about either form.
        return metricName.equals("CPUUtilization") ||
               metricName.equals("NetworkIn") ||
               metricName.equals("NetworkOut") ||
               metricName.equals("NetworkPacketsIn") ||
               metricName.equals("NetworkPacketsOut") ||
               metricName.equals("StatusCheckFailed") ||
               metricName.equals("StatusCheckFailed_Instance") ||
               metricName.equals("StatusCheckFailed_System") ||
               metricName.equals("mem_used_percent") ||
               metricName.equals("diskio_io_time") ||
               metricName.equals("disk_used_percent") ||
               metricName.equals("VolumeReadOps") ||
               metricName.equals("VolumeWriteOps") ||
               metricName.equals("VolumeQueueLength") ||
               metricName.equals("cpuTimeSeries") ||
               metricName.equals("memoryTimeSeries") ||
               metricName.equals("diskIoTimeSeries") ||
               metricName.equals("diskUsageTimeSeries") ||
               metricName.equals("networkInTimeSeries") ||
               metricName.equals("networkOutTimeSeries") ||
               metricName.equals("networkPacketsInTimeSeries") ||
               metricName.equals("networkPacketsOutTimeSeries") ||
               metricName.equals("diskReadOpsTimeSeries") ||
               metricName.equals("diskWriteOpsTimeSeries") ||
               metricName.equals("diskQueueTimeSeries");
    }

    @Override
    public List<String> getAvailableMetrics() {
        return Collections.unmodifiableList(Arrays.asList(
            "cpuTimeSeries",
            "memoryTimeSeries",
            "diskIoTimeSeries",
            "diskUsageTimeSeries",
            "networkInTimeSeries",
            "networkOutTimeSeries",
            "networkPacketsInTimeSeries",
            "networkPacketsOutTimeSeries",
            "diskReadOpsTimeSeries",
            "diskWriteOpsTimeSeries",
            "diskQueueTimeSeries"
        ));
    }

    public String getDescription() {
        return "Collects EC2 instance metrics from AWS CloudWatch";
    }

    /**
     * Order matters: a shut-down collector reports unsupported even if its configuration is
     * enabled. The credential test only checks that values are present, not that AWS accepts them.
     */
    public boolean isSupported() {
        if (closed) {
            return false;
        }
        
        if (!configuration.isEnabled()) {
            return false;
        }
        
        return hasValidCredentials();
    }

    @Override
    public boolean validateAccess() {
        // Stops at the first region whose permission check fails. Any exception, such as one
        // thrown while building a client for a region id, also turns the result into false.
        if (!isSupported()) {
            return false;
        }
        
        try {
            for (String regionId : configuration.getRegions()) {
                Region region = Region.of(regionId);
                if (!validatePermissions(region)) {
                    logger.warning("IAM permission validation failed for region: " + regionId);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Access validation failed", e);
            return false;
        }
    }

    @Override
    public Map<String, Map<String, Double>> collectMetrics(List<String> serverIds) {
        // The returned map is empty when the collector is closed or disabled, lacks credentials,
        // or ends up with no EC2 ids to query.
        if (!isSupported()) {
            return Collections.emptyMap();
        }
        
        if (serverIds == null || serverIds.isEmpty()) {
            // Null or empty input switches to tag discovery, which returns nothing when no
            // instance tags are configured, so the method then returns an empty map.
            serverIds = discoverInstancesByTags();
        }
        
        // Drops every id that is not an EC2 instance id. For example, "i-0a1b2c3d" passes, while
        // "db-main" or an id with uppercase hex is dropped.
        List<String> ec2InstanceIds = filterEC2InstanceIds(serverIds);
        if (ec2InstanceIds.isEmpty()) {
            return Collections.emptyMap();
        }
        
        // Cap the number of instances monitored per cycle. Metrics are collected
        // concurrently per region; this prevents unbounded API usage / memory on
        // very large accounts.
        int cap = maxInstances();
        // Keeps the first cap ids in list order. With 700 ids and the default cap, ids 501 to 700
        // are skipped for this cycle.
        if (ec2InstanceIds.size() > cap) {
            logger.warning("Monitoring " + cap + " of " + ec2InstanceIds.size()
                    + " instances this cycle (capped). Raise -Dwpi.cloudwatch.maxInstances to monitor all.");
            ec2InstanceIds = ec2InstanceIds.subList(0, cap);
        }
        // Copied into a final local because the lambda below may only capture effectively final
        // variables.
        final List<String> finalInstanceIds = ec2InstanceIds;
        
        // Regional results are merged here. An instance id returned by two regions keeps whichever
        // region's map was merged last.
        Map<String, Map<String, Double>> allMetrics = new ConcurrentHashMap<>();
        
        try {
            List<Future<Map<String, Map<String, Double>>>> futures = new ArrayList<>();
            
            for (String regionId : configuration.getRegions()) {
                Region region = Region.of(regionId);
                
                // Every regional task gets the full id list. collectMetricsForRegion skips ids it
                // does not find running in its own region.
                Callable<Map<String, Map<String, Double>>> task = () -> 
                    collectMetricsForRegion(region, finalInstanceIds);
                
                futures.add(executor.submit(task));
            }
            
            for (Future<Map<String, Map<String, Double>>> future : futures) {
                try {
                    Map<String, Map<String, Double>> regionMetrics = 
                        future.get(COLLECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    allMetrics.putAll(regionMetrics);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed to collect metrics from region", e);
                    // Cancels with interruption so a timed-out or failed region does not keep a
                    // pool thread busy into the next cycle.
                    future.cancel(true);
                }
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error collecting CloudWatch metrics", e);
        }
        
        // Wraps the merged map so callers cannot change it.
        return Collections.unmodifiableMap(allMetrics);
    }

    @Override
    public void shutdown() {
        // Set before anything is torn down, so isSupported turns false and later collection calls
        // return early instead of submitting to a stopped executor.
        closed = true;
        
        // Gives running tasks five seconds to finish before interrupting them with shutdownNow.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so callers up the stack
            // still see the interruption.
            Thread.currentThread().interrupt();
        }
        
        if (stsClient != null) {
            try {
                stsClient.close();
            } catch (Exception e) {
                logger.log(Level.FINE, "Error closing STS client", e);
            }
            stsClient = null;
        }
        
        // Close errors are logged at FINE and swallowed, so one failing client does not stop the
        // others from closing.
        cloudWatchClients.values().forEach(client -> {
            try {
                client.close();
            } catch (Exception e) {
                logger.log(Level.FINE, "Error closing CloudWatch client", e);
            }
        });
        cloudWatchClients.clear();
        
        ec2Clients.values().forEach(client -> {
            try {
                client.close();
            } catch (Exception e) {
                logger.log(Level.FINE, "Error closing EC2 client", e);
            }
        });
        ec2Clients.clear();

        rdsClients.values().forEach(client -> {
            try {
                client.close();
            } catch (Exception e) {
                logger.log(Level.FINE, "Error closing RDS client", e);
            }
        });
        rdsClients.clear();

        // Only the CWAgent and volume caches are cleared here; the RDS storage and region caches
        // are left as they are.
        cwAgentMetricsCache.clear();
        volumeIdsCache.clear();
    }
    
    /**
     * Apply a new configuration (replacing the constructor snapshot) and discard the
     * per-region clients and cached credentials so a changed region / access-key /
     * role takes effect on the next cycle without restarting the server. Clients are
     * rebuilt lazily on first use.
     */
    public void updateConfiguration(CloudWatchConfiguration configuration) {
        // Replaces the configuration first so that clients rebuilt lazily after this point read
        // the new regions and credentials. The CWAgent and volume caches are not cleared here;
        // clearDiscoveryCache does that.
        this.configuration = configuration;
        closeClients(cloudWatchClients.values());
        cloudWatchClients.clear();
        closeClients(ec2Clients.values());
        ec2Clients.clear();
        closeClients(rdsClients.values());
        rdsClients.clear();
        if (stsClient != null) {
            // Dropping the STS client makes the next createAssumeRoleProvider build a fresh one
            // from the new base credentials and region.
            stsClient.close();
            stsClient = null;
        }
        // Cleared because the new configuration may list different regions or accounts, so
        // recorded owning regions and storage sizes may no longer apply.
        rdsAllocatedStorageCache.clear();
        rdsRegionCache.clear();
        // Clear permission results that were computed under the old credentials.
        permissionValidator.clearCache();
    }

    /**
     * Close failures are logged at FINE and ignored, so every client in the collection gets its
     * close attempt.
     */
    private static void closeClients(Collection<? extends AutoCloseable> clients) {
        for (AutoCloseable c : clients) {
            try {
                c.close();
            } catch (Exception e) {
                logger.log(Level.FINE, "Error closing AWS client", e);
            }
        }
    }

    /**
     * Getting the clients may create and cache them for this region as a side effect. A result
     * that cannot proceed fails the region. A result that can proceed but is not fully successful
     * is logged as degraded and still passes.
     */
    protected boolean validatePermissions(Region region) {
        CloudWatchClient cloudWatchClient = getCloudWatchClient(region);
        Ec2Client ec2Client = getEc2Client(region);
        
        IAMPermissionValidator.ValidationResult result = 
            permissionValidator.validatePermissions(cloudWatchClient, ec2Client, region, 
                configuration.isAllowDegradedMode());
        
        if (!result.canProceed()) {
            logger.warning("Permission validation failed for region " + region + ": " + result);
            return false;
        }
        
        if (!result.isSuccessful()) {
            logger.info("Operating in degraded mode for region " + region + ": " + result);
        }
        
        return true;
    }

    /**
     * The retry handler wraps the whole paged loop, and the result list is created inside the
     * lambda. A retry after a failure on a later page therefore starts again from the first page
     * without duplicating instances.
     */
    protected List<Instance> discoverInstances(Ec2Client ec2Client, Region region) {
        try {
            return retryHandler.executeWithRetry(() -> {
                // With no tags configured, the only filter is the running-state one, so every
                // running instance in the region is returned.
                List<Filter> filters = buildTagFilters();
                List<Instance> running = new ArrayList<>();
                String nextToken = null;
                do {
                    DescribeInstancesRequest.Builder requestBuilder =
                            DescribeInstancesRequest.builder()
                                    .maxResults(DISCOVERY_PAGE_SIZE);
                    if (!filters.isEmpty()) {
                        requestBuilder.filters(filters);
                    }
                    if (nextToken != null) {
                        requestBuilder.nextToken(nextToken);
                    }
                    DescribeInstancesResponse response =
                            ec2Client.describeInstances(requestBuilder.build());
                    for (Reservation reservation : response.reservations()) {
                        for (Instance i : reservation.instances()) {
                            // Running state is checked again on the client side, so only RUNNING
                            // instances reach the list regardless of what the server returned.
                            if (i.state().name() == InstanceStateName.RUNNING) {
                                running.add(i);
                            }
                        }
                    }
                    // A null token means the last page was read and ends the loop.
                    nextToken = response.nextToken();
                } while (nextToken != null);
                return running;
            });
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to discover instances in region " + region, e);
            // An empty list here makes collectMetricsForRegion skip every requested id in this
            // region for the cycle.
            return Collections.emptyList();
        }
    }

    /**
     * Returns the complete results of one GetMetricData call for one instance, or an empty list if
     * every retry fails.
     */
    protected List<MetricDataResult> getMetricData(CloudWatchClient cloudWatchClient,
                                                   Ec2Client ec2Client,
                                                   String instanceId,
                                                   boolean detailedMonitoring) {
        try {
            return retryHandler.executeWithRetry(() -> {
                // One-minute buckets apply under detailed monitoring and five-minute buckets under
                // basic monitoring. The period is applied to the base EC2 and EBS configs, while
                // the CWAgent configs always use 60.
                int period = detailedMonitoring ? 60 : 300;
                List<CloudWatchQueryBuilder.MetricConfig> metricConfigs = new ArrayList<>(
                    queryBuilder.createEC2MetricConfigs(instanceId, detailedMonitoring));

                // Discover and include CWAgent metrics (memory, disk usage)
                List<Metric> cwAgentMetrics = discoverCWAgentMetrics(cloudWatchClient, instanceId);
                if (!cwAgentMetrics.isEmpty()) {
                    List<CloudWatchQueryBuilder.MetricConfig> agentConfigs =
                            queryBuilder.createMetricConfigsFromDiscovery(cwAgentMetrics, 60);
                    metricConfigs.addAll(agentConfigs);
                }

                // Discover and include EBS volume metrics
                List<String> volumeIds = discoverAttachedVolumes(ec2Client, instanceId);
                if (!volumeIds.isEmpty()) {
                    List<CloudWatchQueryBuilder.MetricConfig> ebsConfigs =
                            queryBuilder.createEBSMetricConfigs(volumeIds, period);
                    metricConfigs.addAll(ebsConfigs);
                }

                // Cap at 25 metric queries per request
                if (metricConfigs.size() > MAX_METRICS_PER_INSTANCE) {
                    metricConfigs = metricConfigs.subList(0, MAX_METRICS_PER_INSTANCE);
                }

                // Computed inside the lambda so each retry queries a window ending at the retry
                // time, not at the first attempt.
                CloudWatchQueryBuilder.TimeWindow timeWindow = queryBuilder.calculateQueryWindow(
                    configuration.getPollingIntervalSeconds());
                GetMetricDataRequest request = queryBuilder.buildMetricDataRequest(
                    metricConfigs, timeWindow.getStartTime(), timeWindow.getEndTime());

                GetMetricDataResponse response = cloudWatchClient.getMetricData(request);
                // Only keep results marked COMPLETE, so the latest value taken by
                // transformMetrics is a settled reading.
                return response.metricDataResults().stream()
                    .filter(r -> r.statusCode() == StatusCode.COMPLETE)
                    .collect(Collectors.toList());
            });
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to get metrics for instance " + instanceId, e);
            return Collections.emptyList();
        }
    }

    /**
     * Discover CWAgent metrics available for an instance via ListMetrics.
     * Results are cached until the discovery cache is cleared.
     */
    protected List<Metric> discoverCWAgentMetrics(CloudWatchClient cloudWatchClient, String instanceId) {
        List<Metric> cached = cwAgentMetricsCache.get(instanceId);
        if (cached != null) {
            return cached;
        }

        try {
            List<Metric> allMetrics = new ArrayList<>();
            String nextToken = null;

            // Pages through ListMetrics until the response has no next token, gathering every
            // CWAgent metric carrying this InstanceId dimension.
            do {
                ListMetricsRequest.Builder reqBuilder = ListMetricsRequest.builder()
                    .namespace("CWAgent");

                if (instanceId != null) {
                    reqBuilder.dimensions(DimensionFilter.builder()
                        .name("InstanceId")
                        .value(instanceId)
                        .build());
                }

                if (nextToken != null) {
                    reqBuilder.nextToken(nextToken);
                }

                ListMetricsResponse response = cloudWatchClient.listMetrics(reqBuilder.build());
                allMetrics.addAll(response.metrics());
                nextToken = response.nextToken();
            } while (nextToken != null);

            logger.fine("Discovered " + allMetrics.size() + " CWAgent metrics for " + instanceId);
            cwAgentMetricsCache.put(instanceId, allMetrics);
            return allMetrics;

        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to discover CWAgent metrics for " + instanceId, e);
            // Cache empty result to avoid repeated failures
            cwAgentMetricsCache.put(instanceId, Collections.emptyList());
            return Collections.emptyList();
        }
    }

    /**
     * Discover CWAgent metrics for an instance, searching each configured region in turn.
     */
    public List<Metric> discoverCWAgentMetricsForInstance(String instanceId) {
        if (configuration.getRegions().isEmpty()) {
            return Collections.emptyList();
        }
        for (String regionId : configuration.getRegions()) {
            CloudWatchClient client = getCloudWatchClient(Region.of(regionId));
            List<Metric> metrics = discoverCWAgentMetrics(client, instanceId);
            if (!metrics.isEmpty()) {
                return metrics;
            }
            // Do not keep an empty result from a region that may not own the instance.
            cwAgentMetricsCache.remove(instanceId);
        }
        return Collections.emptyList();
    }

    /**
     * Discover EBS volumes attached to an instance.
     * Results are cached until the discovery cache is cleared.
     */
    protected List<String> discoverAttachedVolumes(Ec2Client ec2Client, String instanceId) {
        List<String> cached = volumeIdsCache.get(instanceId);
        if (cached != null) {
            return cached;
        }

        int maxAttempts = 3;
        long[] backoffMs = {1000, 2000, 4000};

        // With three attempts, the waits fall after the first and second failures: one second,
        // then two seconds. The third failure is logged as a warning without sleeping.
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            try {
                DescribeVolumesRequest request = DescribeVolumesRequest.builder()
                    .filters(Filter.builder()
                        .name("attachment.instance-id")
                        .values(instanceId)
                        .build())
                    .build();

                DescribeVolumesResponse response = ec2Client.describeVolumes(request);
                List<String> volumeIds = response.volumes().stream()
                    .map(Volume::volumeId)
                    .collect(Collectors.toList());

                logger.fine("Discovered " + volumeIds.size() + " EBS volumes for " + instanceId);
                volumeIdsCache.put(instanceId, volumeIds);
                return volumeIds;

            } catch (Exception e) {
                if (attempt < maxAttempts - 1) {
                    logger.info("EBS volume discovery attempt " + (attempt + 1) +
                            " failed for " + instanceId + ", retrying in " + backoffMs[attempt] + "ms");
                    try {
                        Thread.sleep(backoffMs[attempt]);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        // Restores the interrupt flag and stops retrying. The code after the loop
                        // then caches and returns an empty list.
                        break;
                    }
                } else {
                    logger.log(Level.WARNING,
                            "Failed to discover EBS volumes for " + instanceId +
                            " after " + maxAttempts + " attempts", e);
                }
            }
        }

        volumeIdsCache.put(instanceId, Collections.emptyList());
        return Collections.emptyList();
    }

    /**
     * Clear discovery caches between collection cycles.
     */
    public void clearDiscoveryCache() {
        cwAgentMetricsCache.clear();
        volumeIdsCache.clear();
        rdsAllocatedStorageCache.clear();
        rdsRegionCache.clear();
    }

    /**
     * Checks whether any credential source is configured.
     *
     * @return true if explicit access keys or a named profile are configured.
     */
    private boolean hasValidCredentials() {
        // Explicit static keys configured
        boolean isAccessKeyValid = configuration.getAwsAccessKeyId() != null
                && configuration.getAwsSecretAccessKey() != null;

        // Named profile configured
        boolean isProfileValid = configuration.getAwsProfile() != null;

        // Either a complete key pair or a profile name is enough. A lone access key id without a
        // secret counts only if a profile is also set.
        return isAccessKeyValid || isProfileValid;
    }

    private List<String> filterEC2InstanceIds(List<String> serverIds) {
        // Matches "i-" followed by 8 to 17 lowercase hex digits. Null ids are dropped before the
        // regex runs.
        return serverIds.stream()
                .filter(id -> id != null && id.matches("i-[0-9a-f]{8,17}"))
                .collect(Collectors.toList());
    }

    /**
     * Lists running instances in every configured region using the tag filters and returns their
     * ids in region order. A region whose discovery fails adds nothing.
     */
    private List<String> discoverInstancesByTags() {
        if (configuration.getInstanceTags() == null || configuration.getInstanceTags().isEmpty()) {
            return Collections.emptyList();
        }
        
        List<String> discoveredIds = new ArrayList<>();
        for (String regionId : configuration.getRegions()) {
            Region region = Region.of(regionId);
            Ec2Client ec2Client = getEc2Client(region);
            List<Instance> instances = discoverInstances(ec2Client, region);
            discoveredIds.addAll(instances.stream()
                    .map(Instance::instanceId)
                    .collect(Collectors.toList()));
        }
        return discoveredIds;
    }

    /**
     * Errors are contained at two levels: a failure for one instance skips only that instance,
     * while a failure while building clients or indexing instances returns whatever has been
     * gathered so far.
     */
    private Map<String, Map<String, Double>> collectMetricsForRegion(Region region, 
                                                                     List<String> instanceIds) {
        Map<String, Map<String, Double>> regionMetrics = new HashMap<>();
        
        try {
            CloudWatchClient cloudWatchClient = getCloudWatchClient(region);
            Ec2Client ec2Client = getEc2Client(region);
            
            // Discovers instances again for this region each cycle, so instances stopped since the
            // last cycle drop out and ids from other regions find no entry in the map.
            List<Instance> instances = discoverInstances(ec2Client, region);
            Map<String, Instance> instanceMap = instances.stream()
                    .collect(Collectors.toMap(Instance::instanceId, i -> i));
            
            for (String instanceId : instanceIds) {
                Instance instance = instanceMap.get(instanceId);
                if (instance == null) {
                    continue;
                }
                
                InstanceStateName state = instance.state().name();
                if (state != InstanceStateName.RUNNING) {
                    logger.fine("Skipping non-running instance: " + instanceId);
                    continue;
                }
                
                try {
                    // Detailed monitoring counts as on only when the monitoring state is ENABLED.
                    // A missing monitoring object is treated as basic monitoring.
                    boolean detailedMonitoring = instance.monitoring() != null && 
                        instance.monitoring().state() == MonitoringState.ENABLED;
                    List<MetricDataResult> metricResults = 
                        getMetricData(cloudWatchClient, ec2Client, instanceId, detailedMonitoring);
                    Map<String, Double> instanceMetrics = 
                        transformMetrics(metricResults, detailedMonitoring);
                    
                    // Instances whose results were all incomplete or empty are left out of the
                    // region's map rather than added with an empty map.
                    if (!instanceMetrics.isEmpty()) {
                        regionMetrics.put(instanceId, instanceMetrics);
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed to collect metrics for instance " + instanceId, e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error collecting metrics for region " + region, e);
        }
        
        return regionMetrics;
    }

    /**
     * Metrics that are summed across EBS volumes.
     */
    private static final List<String> EBS_SUM_METRICS = Arrays.asList(
        "diskReadOpsTimeSeries", "diskWriteOpsTimeSeries");

    /**
     * Metrics that are averaged across EBS volumes.
     */
    private static final List<String> EBS_AVG_METRICS = Arrays.asList(
        "diskQueueTimeSeries");

    /**
     * Turns the results of one query into a map from series name to value. Each result contributes
     * the last element of its values list, and its label is what the transformer receives as the
     * metric name. Results without values are skipped.
     */
    private Map<String, Double> transformMetrics(List<MetricDataResult> metricResults,
                                                 boolean detailedMonitoring) {
        Map<String, Double> transformedMetrics = new HashMap<>();
        Map<String, List<Double>> ebsValues = new HashMap<>();
        
        // The transformer derives a period from the monitoring flag. That period, not the period
        // used in the query, is what transform receives.
        int period = metricTransformer.getMonitoringInterval(detailedMonitoring);
        
        for (MetricDataResult result : metricResults) {
            if (result.values().isEmpty()) {
                continue;
            }
            
            Double value = result.values().get(result.values().size() - 1);
            String metricName = result.label();
            
            double transformedValue = metricTransformer.transform(metricName, value, period);
            
            String wpiMetricName = metricTransformer.getWpiMetricName(metricName);
            // Per-volume metrics share one series name, so their values are gathered into lists
            // for aggregation. Every other name goes straight into the map, and a later result
            // with the same series name overwrites an earlier one.
            if (EBS_SUM_METRICS.contains(wpiMetricName) || EBS_AVG_METRICS.contains(wpiMetricName)) {
                ebsValues.computeIfAbsent(wpiMetricName, k -> new ArrayList<>()).add(transformedValue);
            } else {
                transformedMetrics.put(wpiMetricName, transformedValue);
            }
        }

        // Runs after the loop because a volume metric can only be summed or averaged once every
        // volume's result has been seen.
        aggregateEBSMetrics(ebsValues, transformedMetrics);
        
        return transformedMetrics;
    }

    /**
     * Reduces each list of per-volume values to one number using already-transformed values. For
     * example, read ops of 40 and 60 on two volumes give diskReadOpsTimeSeries 100, while queue
     * lengths of 0.5 and 1.5 give diskQueueTimeSeries 1.0.
     */
    private void aggregateEBSMetrics(Map<String, List<Double>> ebsValues,
                                     Map<String, Double> target) {
        for (Map.Entry<String, List<Double>> entry : ebsValues.entrySet()) {
            String wpiName = entry.getKey();
            List<Double> values = entry.getValue();
            if (values.isEmpty()) {
                continue;
            }
            double aggregated;
            if (EBS_AVG_METRICS.contains(wpiName)) {
                aggregated = values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
            } else {
                // Sum the EBS I/O counters (diskReadOpsTimeSeries/diskWriteOpsTimeSeries)
                aggregated = values.stream().mapToDouble(Double::doubleValue).sum();
            }
            target.put(wpiName, aggregated);
        }
    }

    /**
     * Each configured tag becomes a "tag:<key>" filter with that single value, and the
     * running-state filter is always appended. For example, tags {Env=prod} yield the filters
     * tag:Env=prod and instance-state-name=running, and EC2 returns only instances matching both.
     */
    private List<Filter> buildTagFilters() {
        List<Filter> filters = new ArrayList<>();
        
        if (configuration.getInstanceTags() != null) {
            for (Map.Entry<String, String> tag : configuration.getInstanceTags().entrySet()) {
                filters.add(Filter.builder()
                        .name("tag:" + tag.getKey())
                        .values(tag.getValue())
                        .build());
            }
        }
        
        filters.add(Filter.builder()
                .name("instance-state-name")
                .values("running")
                .build());
        
        return filters;
    }

    /**
     * The credentials provider is resolved only when a region's client is first built. A
     * configuration change reaches existing clients only after updateConfiguration clears this
     * map.
     */
    private CloudWatchClient getCloudWatchClient(Region region) {
        return cloudWatchClients.computeIfAbsent(region.id(), 
            k -> CloudWatchClient.builder()
                .region(region)
                .credentialsProvider(getCredentialsProvider())
                .build());
    }

    private Ec2Client getEc2Client(Region region) {
        return ec2Clients.computeIfAbsent(region.id(), 
            k -> Ec2Client.builder()
                .region(region)
                .credentialsProvider(getCredentialsProvider())
                .build());
    }

    private RdsClient getRdsClient(Region region) {
        return rdsClients.computeIfAbsent(region.id(), 
            k -> RdsClient.builder()
                .region(region)
                .credentialsProvider(getCredentialsProvider())
                .build());
    }

    /**
     * A non-empty role ARN wraps the base provider in an assume-role provider. Without one, the
     * base credentials are used directly.
     */
    private AwsCredentialsProvider getCredentialsProvider() {
        AwsCredentialsProvider baseProvider = getBaseCredentialsProvider();
        
        // If role ARN is configured, assume the role
        String roleArn = configuration.getRoleArn();
        if (roleArn != null && !roleArn.isEmpty()) {
            return createAssumeRoleProvider(baseProvider, roleArn);
        }
        
        return baseProvider;
    }

    /**
     * Precedence is explicit keys first, adding the session token when one is set, then the named
     * profile, and finally the default profile.
     */
    private AwsCredentialsProvider getBaseCredentialsProvider() {
        if (configuration.getAwsAccessKeyId() != null && 
            configuration.getAwsSecretAccessKey() != null) {
            
            if (configuration.getAwsSessionToken() != null) {
                return StaticCredentialsProvider.create(
                    AwsSessionCredentials.create(
                        configuration.getAwsAccessKeyId(),
                        configuration.getAwsSecretAccessKey(),
                        configuration.getAwsSessionToken()
                    )
                );
            }
            
            return StaticCredentialsProvider.create(
                AwsBasicCredentials.create(
                    configuration.getAwsAccessKeyId(),
                    configuration.getAwsSecretAccessKey()
                )
            );
        }
        
        if (configuration.getAwsProfile() != null) {
            return ProfileCredentialsProvider.create(configuration.getAwsProfile());
        }
        
        return ProfileCredentialsProvider.create();
    }
    
    /**
     * Creates a credentials provider that assumes an IAM role using the STS AssumeRole API.
     * 
     * @param baseProvider The base credentials provider used to authenticate with STS
     * @param roleArn The ARN of the role to assume
     * @return A credentials provider that returns temporary credentials from the assumed role
     */
    private AwsCredentialsProvider createAssumeRoleProvider(AwsCredentialsProvider baseProvider, 
                                                           String roleArn) {
        AssumeRoleRequest.Builder requestBuilder = AssumeRoleRequest.builder()
            .roleArn(roleArn)
            .roleSessionName(createRoleSessionName(roleArn));
        
        // Add external ID if provided (for cross-account scenarios)
        String externalId = configuration.getExternalId();
        if (externalId != null && !externalId.isEmpty()) {
            requestBuilder.externalId(externalId);
        }
        
        // Reuse one STS client for credential refresh (StsAssumeRoleCredentialsProvider
        // auto-renews the assumed credentials before they expire).
        if (stsClient == null) {
            // STS is reached in the first configured region (us-east-1 without one), as for the
            // identity check: a workstation has no default region to fall back on.
            List<String> regions = configuration.getRegions();
            // The STS client authenticates with the base provider from the call that created it.
            // Later calls reuse it until updateConfiguration or shutdown sets it back to null.
            stsClient = StsClient.builder()
                .region((regions != null && !regions.isEmpty()) ? Region.of(regions.get(0)) : Region.US_EAST_1)
                .credentialsProvider(baseProvider)
                .build();
        }

        return StsAssumeRoleCredentialsProvider.builder()
            .stsClient(stsClient)
            .refreshRequest(requestBuilder.build())
            .build();
    }
    
    /**
     * Creates a unique session name for the assumed role.
     * Format: WPI-CloudWatch-{account-id}-{timestamp}
     * 
     * @param roleArn The role ARN to extract account ID from
     * @return A unique session name
     */
    private String createRoleSessionName(String roleArn) {
        // Splitting on ':' puts the account id at index 4. For example,
        // "arn:aws:iam::123456789012:role/R" splits into arn, aws, iam, an empty string,
        // 123456789012 and role/R, which gives "WPI-CloudWatch-123456789012-" followed by the
        // current milliseconds. An ARN with fewer than five parts keeps "unknown".
        String accountId = "unknown";
        try {
            // Extract account ID from ARN: arn:aws:iam::123456789012:role/RoleName
            String[] parts = roleArn.split(":");
            if (parts.length > 4) {
                accountId = parts[4];
            }
        } catch (Exception e) {
            // If we can't extract account ID, use default
        }
        return "WPI-CloudWatch-" + accountId + "-" + System.currentTimeMillis();
    }

    /**
     * Builds one adapter per running instance, tagged with the region id where it was found. This
     * method does not check isSupported, and a failure in one region is logged while the other
     * regions are still scanned.
     */
    public List<EC2ServerAdapter> discoverEC2Instances() {
        List<EC2ServerAdapter> adapters = new ArrayList<>();
        
        for (String regionId : configuration.getRegions()) {
            Region region = Region.of(regionId);
            try {
                Ec2Client ec2Client = getEc2Client(region);
                List<Instance> instances = discoverInstances(ec2Client, region);
                
                for (Instance instance : instances) {
                    adapters.add(EC2ServerAdapter.fromAwsInstance(instance, regionId));
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to discover instances in " + regionId, e);
            }
        }
        
        return adapters;
    }

    /**
     * Lists every database in every configured region, 100 per page. Each page is retried on its
     * own through the retry handler. If a region fails part way through, adapters and cache
     * entries from its earlier pages remain, and a warning is recorded for that region.
     */
    public List<RDSServerAdapter> discoverRDSInstances() {
        List<RDSServerAdapter> adapters = new ArrayList<>();
        // Fresh discovery each call, so stale warnings from earlier passes don't linger.
        rdsDiscoveryWarnings.clear();
        for (String regionId : configuration.getRegions()) {
            Region region = Region.of(regionId);
            try {
                RdsClient rdsClient = getRdsClient(region);
                String marker = null;
                do {
                    final String pageMarker = marker;
                    DescribeDbInstancesResponse response = retryHandler.executeWithRetry(() -> {
                        DescribeDbInstancesRequest.Builder rb = DescribeDbInstancesRequest.builder().maxRecords(100);
                        if (pageMarker != null) rb.marker(pageMarker);
                        return rdsClient.describeDBInstances(rb.build());
                    });
                    // The SDK can report the list as absent rather than empty; only a present list
                    // is iterated.
                    if (response.hasDbInstances()) {
                        for (DBInstance db : response.dbInstances()) {
                            RDSServerAdapter a = RDSServerAdapter.fromAwsDBInstance(db, regionId);
                            adapters.add(a);
                            // Remember which region owns this DB so metrics are queried in that region.
                            rdsRegionCache.put(a.getDbInstanceIdentifier(), regionId);
                            // Only positive sizes are cached, so a database reporting zero storage
                            // never gets a derived disk-usage value.
                            if (a.getAllocatedStorageBytes() > 0) {
                                rdsAllocatedStorageCache.put(a.getDbInstanceIdentifier(), a.getAllocatedStorageBytes());
                            }
                        }
                    }
                    marker = response.marker();
                } while (marker != null);
            } catch (Exception e) {
                // Record a concise, human-readable warning instead of the raw AWS exception text.
                logger.log(Level.WARNING, "Failed to discover RDS instances in " + regionId, e);
                rdsDiscoveryWarnings.add(summarizeRdsError(regionId, e));
            }
        }
        return adapters;
    }

    /** Reasons RDS discovery was skipped/failed in the last discovery pass (safe to show in UI). */
    public List<String> getRdsDiscoveryWarnings() {
        synchronized (rdsDiscoveryWarnings) {
            return new ArrayList<>(rdsDiscoveryWarnings);
        }
    }

    /** Convert a raw RDS discovery exception into a concise, user-facing message. */
    private static String summarizeRdsError(String regionId, Exception e) {
        String msg = e.getMessage() == null ? "" : e.getMessage();
        if (msg.contains("rds:DescribeDBInstances") || msg.contains("not authorized")
                || msg.contains("AccessDenied") || msg.contains("Status Code: 403")) {
            return "Databases (RDS) not listed in " + regionId + ": this monitoring account is not authorized for "
                    + "rds:DescribeDBInstances. Add that IAM permission to the account's user/role.";
        }
        // Trim generic SDK stack noise to a short, readable line.
        String shortMsg = msg.length() > 160 ? msg.substring(0, 160) + "..." : msg;
        return "Databases (RDS) discovery failed in " + regionId + (shortMsg.isEmpty() ? "" : ": " + shortMsg);
    }

    /**
     * Submits one task per region with the full id list and merges the results with the same
     * timeout and cancel rules as the EC2 path. Unlike collectMetrics, the returned map is not
     * wrapped as unmodifiable.
     */
    public Map<String, Map<String, Double>> collectRdsMetrics(List<String> dbInstanceIds) {
        if (!isSupported() || dbInstanceIds == null || dbInstanceIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, Map<String, Double>> all = new ConcurrentHashMap<>();
        List<Future<Map<String, Map<String, Double>>>> futures = new ArrayList<>();

        for (String regionId : configuration.getRegions()) {
            Region region = Region.of(regionId);
            futures.add(executor.submit(() -> collectRdsMetricsForRegion(region, dbInstanceIds)));
        }

        for (Future<Map<String, Map<String, Double>>> future : futures) {
            try {
                all.putAll(future.get(COLLECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS));
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to collect RDS metrics from region", e);
                future.cancel(true);
            }
        }

        return all;
    }

    /**
     * Databases with a recorded owning region are queried only there. Databases never seen by
     * discoverRDSInstances are queried in every configured region, and a database found in several
     * would keep the last merged result.
     */
    private Map<String, Map<String, Double>> collectRdsMetricsForRegion(Region region, List<String> dbInstanceIds) {
        Map<String, Map<String, Double>> out = new HashMap<>();
        CloudWatchClient cloudWatchClient = getCloudWatchClient(region);

        for (String dbId : dbInstanceIds) {
            // Skip databases known to be discovered in a different region.
            String knownRegion = rdsRegionCache.get(dbId);
            if (knownRegion != null && !knownRegion.equals(region.id())) continue;

            // RDS queries always use one-minute buckets and are transformed as detailed
            // monitoring.
            List<MetricDataResult> results = getRdsMetricData(cloudWatchClient, dbId, 60);
            if (results.isEmpty()) continue;

            Map<String, Double> metrics = transformMetrics(results, true);

            // Compute disk usage percentage from allocated storage vs free storage.
            Long allocated = rdsAllocatedStorageCache.get(dbId);
            Double free = metrics.get("rdsFreeStorageTimeSeries");
            if (allocated != null && allocated > 0 && free != null) {
                // Treats free storage as bytes, the same unit as allocated storage. For example,
                // 200,000,000,000 allocated and 50,000,000,000 free give (150e9 / 200e9) * 100 =
                // 75. If free exceeds allocated, the result would be negative, and the clamp turns
                // it into 0.
                double usedPct = ((allocated - free) / allocated) * 100.0;
                // Clamp to 0-100.
                usedPct = Math.max(0.0, Math.min(100.0, usedPct));
                metrics.put("diskUsageTimeSeries", usedPct);
            }

            // The map can still be empty when every complete result had no values, and such
            // databases are left out.
            if (!metrics.isEmpty()) {
                out.put(dbId, metrics);
            }
        }
        return out;
    }

    /**
     * Like getMetricData but without CWAgent or volume discovery and without the 25-query cap. The
     * list comes straight from the query builder's RDS configs, and only COMPLETE results are
     * kept.
     */
    protected List<MetricDataResult> getRdsMetricData(CloudWatchClient cloudWatchClient,
                                                      String dbInstanceId,
                                                      int period) {
        try {
            return retryHandler.executeWithRetry(() -> {
                List<CloudWatchQueryBuilder.MetricConfig> metricConfigs = queryBuilder.createRDSMetricConfigs(dbInstanceId, period);
                CloudWatchQueryBuilder.TimeWindow timeWindow = queryBuilder.calculateQueryWindow(configuration.getPollingIntervalSeconds());
                GetMetricDataRequest request = queryBuilder.buildMetricDataRequest(
                    metricConfigs, timeWindow.getStartTime(), timeWindow.getEndTime());

                GetMetricDataResponse response = cloudWatchClient.getMetricData(request);
                return response.metricDataResults().stream()
                    .filter(r -> r.statusCode() == StatusCode.COMPLETE)
                    .collect(Collectors.toList());
            });
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to get RDS metrics for " + dbInstanceId, e);
            return Collections.emptyList();
        }
    }

    /**
     * Builds a short-lived STS client per call that is separate from the cached one, and closes it
     * in the finally block. Under a role, the credentials come from the assume-role provider, so
     * the reported account and ARN are those of the assumed role, and the shared STS client may be
     * created as a side effect. Any failure returns null.
     */
    public String describeCallerIdentity() {
        StsClient sts = null;
        try {
            List<String> regions = configuration.getRegions();
            // Uses the first configured region, or us-east-1 when none is configured, matching the
            // region choice in createAssumeRoleProvider.
            Region region = (regions != null && !regions.isEmpty())
                    ? Region.of(regions.get(0)) : Region.US_EAST_1;
            sts = StsClient.builder()
                    .region(region)
                    .credentialsProvider(getCredentialsProvider())
                    .build();
            GetCallerIdentityResponse id = sts.getCallerIdentity();
            // Formats the identity as the account id followed by the caller ARN in parentheses.
            return id.account() + " (" + id.arn() + ")";
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to resolve caller identity", e);
            return null;
        } finally {
            if (sts != null) {
                try { sts.close(); } catch (Exception ignored) { }
            }
        }
    }
}

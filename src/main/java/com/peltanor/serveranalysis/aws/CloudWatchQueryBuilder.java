package com.peltanor.serveranalysis.aws;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.services.cloudwatch.model.Dimension;
import software.amazon.awssdk.services.cloudwatch.model.DimensionFilter;
import software.amazon.awssdk.services.cloudwatch.model.GetMetricDataRequest;
import software.amazon.awssdk.services.cloudwatch.model.ListMetricsRequest;
import software.amazon.awssdk.services.cloudwatch.model.Metric;
import software.amazon.awssdk.services.cloudwatch.model.MetricDataQuery;
import software.amazon.awssdk.services.cloudwatch.model.MetricStat;
import software.amazon.awssdk.services.cloudwatch.model.ScanBy;
import software.amazon.awssdk.services.cloudwatch.model.StandardUnit;

public class CloudWatchQueryBuilder {

    // AWS CloudWatch GetMetricData API limits
    public static final int MAX_QUERIES_PER_REQUEST = 100;
    public static final int MAX_DATAPOINTS_PER_REQUEST = 100_800;

    // Default query delay to account for CloudWatch data availability
    public static final int DEFAULT_QUERY_DELAY_SECONDS = 120; // 2 minutes

    private final int queryDelaySeconds;
    private final MetricTransformer transformer;

    public CloudWatchQueryBuilder() {
        this(DEFAULT_QUERY_DELAY_SECONDS);
    }

    /**
     * The delay is not range-checked. A negative value would put the window's end after the
     * current time.
     */
    public CloudWatchQueryBuilder(int queryDelaySeconds) {
        this.queryDelaySeconds = queryDelaySeconds;
        this.transformer = new MetricTransformer();
    }

    /**
     * Builds a GetMetricDataRequest from a list of metric configurations.
     *
     * @param metrics List of metric configurations
     * @param startTime Start time for the query
     * @param endTime End time for the query
     * @return GetMetricDataRequest ready to be sent to CloudWatch
     */
    public GetMetricDataRequest buildMetricDataRequest(
            List<MetricConfig> metrics,
            Instant startTime,
            Instant endTime) {

        if (metrics == null || metrics.isEmpty()) {
            throw new IllegalArgumentException("Metrics list cannot be null or empty");
        }

        // Larger lists must be split first with batchMetrics, whose chunks never exceed this
        // limit.
        if (metrics.size() > MAX_QUERIES_PER_REQUEST) {
            throw new IllegalArgumentException(
                "Too many metric queries: " + metrics.size() + " (max: " + MAX_QUERIES_PER_REQUEST + ")"
            );
        }

        // Equal start and end times are rejected too. A null time fails here with a
        // NullPointerException rather than this message.
        if (!startTime.isBefore(endTime)) {
            throw new IllegalArgumentException("Invalid time window: start time must be before end time");
        }

        List<MetricDataQuery> queries = new ArrayList<>();
        int queryIndex = 0;

        for (MetricConfig metric : metrics) {
            // Ids run "m0", "m1", … in list order, so each is unique within the request and begins
            // with a lowercase letter, as GetMetricData requires. Responses are matched back to
            // configs by this id, not by label.
            String id = "m" + (queryIndex++);
            MetricDataQuery query = buildMetricDataQuery(id, metric);
            queries.add(query);
        }

        // Datapoints come back newest first.
        return GetMetricDataRequest.builder()
                .startTime(startTime)
                .endTime(endTime)
                .metricDataQueries(queries)
                .scanBy(ScanBy.TIMESTAMP_DESCENDING)
                .build();
    }

    /**
     * Builds a single MetricDataQuery from a MetricConfig.
     */
    private MetricDataQuery buildMetricDataQuery(String id, MetricConfig config) {
        MetricStat.Builder statBuilder = MetricStat.builder()
                .metric(buildMetric(config))
                .period(config.getPeriod())
                .stat(transformer.getRecommendedStatistic(config.getMetricName()));

        // Add unit if specified
        if (config.getUnit() != null && config.getUnit() != StandardUnit.NONE) {
            statBuilder.unit(config.getUnit());
        }

        MetricStat metricStat = statBuilder.build();

        return MetricDataQuery.builder()
                .id(id)
                .label(config.getMetricName())
                .metricStat(metricStat)
                .returnData(true)
                .build();
    }

    /**
     * Builds a CloudWatch Metric object with all dimensions.
     */
    private Metric buildMetric(MetricConfig config) {
        List<Dimension> dimensions = new ArrayList<>();
        // InstanceId goes in first, ahead of any custom dimensions. A null id adds no InstanceId
        // dimension.
        if (config.getInstanceId() != null) {
            dimensions.add(Dimension.builder()
                    .name("InstanceId")
                    .value(config.getInstanceId())
                    .build());
        }

        // Add custom dimensions (e.g., DBInstanceIdentifier, VolumeId)
        if (config.getDimensions() != null) {
            for (Map.Entry<String, String> entry : config.getDimensions().entrySet()) {
                // Skip null or empty keys/values
                if (entry.getKey() == null || entry.getKey().trim().isEmpty()) {
                    continue;
                }
                if (entry.getValue() == null || entry.getValue().trim().isEmpty()) {
                    continue;
                }

                dimensions.add(Dimension.builder()
                        .name(entry.getKey())
                        .value(entry.getValue())
                        .build());
            }
        }

        return Metric.builder()
                .namespace(config.getNamespace())
                .metricName(config.getMetricName())
                .dimensions(dimensions)
                .build();
    }

    /**
     * Calculates an appropriate time window for querying metrics.
     * Accounts for CloudWatch data availability delay.
     *
     * @param pollingIntervalSeconds How often metrics are being polled
     * @return TimeWindow with start and end times
     */
    public TimeWindow calculateQueryWindow(int pollingIntervalSeconds) {
        // Example: with a 120 s delay, a 60 s interval and now at 12:10:00, the window is 12:07:00
        // to 12:08:00. An interval of zero or less gives a window that buildMetricDataRequest
        // rejects.
        Instant now = Instant.now();

        // End time is current time minus query delay (for data availability)
        Instant endTime = now.minus(queryDelaySeconds, ChronoUnit.SECONDS);

        // Start time is end time minus polling interval
        Instant startTime = endTime.minus(pollingIntervalSeconds, ChronoUnit.SECONDS);

        return new TimeWindow(startTime, endTime);
    }

    /**
     * Batches a large list of metrics into multiple requests.
     * CloudWatch has limits on queries per request.
     *
     * @param metrics All metrics to query
     * @return List of metric batches
     */
    public List<List<MetricConfig>> batchMetrics(List<MetricConfig> metrics) {
        List<List<MetricConfig>> batches = new ArrayList<>();

        // Example: 250 metrics give batches of 100, 100 and 50. An empty list gives no batches.
        for (int i = 0; i < metrics.size(); i += MAX_QUERIES_PER_REQUEST) {
            int end = Math.min(i + MAX_QUERIES_PER_REQUEST, metrics.size());
            // subList is only a view of the caller's list, so each batch is copied to stay
            // independent of later changes to it.
            batches.add(new ArrayList<>(metrics.subList(i, end)));
        }

        return batches;
    }

    /**
     * Builds a ListMetricsRequest to discover available metrics.
     *
     * @param namespace CloudWatch namespace to filter by
     * @param instanceId Optional instance ID to filter by dimension
     * @return ListMetricsRequest
     */
    public ListMetricsRequest buildListMetricsRequest(String namespace, String instanceId) {
        ListMetricsRequest.Builder builder = ListMetricsRequest.builder()
                .namespace(namespace);

        // Without an instance id, the request lists every metric in the namespace.
        if (instanceId != null) {
            builder.dimensions(DimensionFilter.builder()
                    .name("InstanceId")
                    .value(instanceId)
                    .build());
        }

        return builder.build();
    }

    /**
     * Configuration for a single metric query.
     */
    public static class MetricConfig {
        private final String namespace;
        private final String metricName;
        private final String instanceId; // For EC2 - auto-adds InstanceId dimension
        private final Map<String, String> dimensions; // Optional custom dimensions
        private final int period;
        private final StandardUnit unit;

        public MetricConfig(String namespace, String metricName, String instanceId) {
            // Defaults are no custom dimensions, a 60 s period and no unit filter.
            this(namespace, metricName, instanceId, null, 60, StandardUnit.NONE);
        }

        public MetricConfig(String namespace, String metricName, String instanceId,
                           Map<String, String> dimensions, int period, StandardUnit unit) {
            this.namespace = namespace;
            this.metricName = metricName;
            this.instanceId = instanceId;
            this.dimensions = dimensions;
            this.period = period;
            this.unit = unit;
        }

        public String getNamespace() {
            return namespace;
        }

        public String getMetricName() {
            return metricName;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public Map<String, String> getDimensions() {
            return dimensions;
        }

        public int getPeriod() {
            return period;
        }

        public StandardUnit getUnit() {
            return unit;
        }
    }

    /**
     * Represents a time window for CloudWatch queries.
     */
    public static class TimeWindow {
        private final Instant startTime;
        private final Instant endTime;

        public TimeWindow(Instant startTime, Instant endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Instant getStartTime() {
            return startTime;
        }

        public Instant getEndTime() {
            return endTime;
        }

        /**
         * This is negative if the end is before the start.
         */
        public long getDurationSeconds() {
            return ChronoUnit.SECONDS.between(startTime, endTime);
        }
    }

    /**
     * Helper method to create standard EC2 metric configs.
     * Returns metric configs for the most commonly needed EC2 metrics.
     *
     * @param instanceId EC2 instance ID
     * @param isDetailedMonitoring Whether detailed monitoring is enabled
     * @return List of metric configs
     */
    public List<MetricConfig> createEC2MetricConfigs(String instanceId, boolean isDetailedMonitoring) {
        // Detailed monitoring publishes at 1-minute resolution, basic at 5-minute. A shorter
        // period on basic monitoring would not yield finer data.
        int period = isDetailedMonitoring ? 60 : 300; // 1 min or 5 min

        List<MetricConfig> configs = new ArrayList<>();
        configs.add(new MetricConfig("AWS/EC2", "CPUUtilization", instanceId, null, period, StandardUnit.PERCENT));
        configs.add(new MetricConfig("AWS/EC2", "NetworkIn", instanceId, null, period, StandardUnit.BYTES));
        configs.add(new MetricConfig("AWS/EC2", "NetworkOut", instanceId, null, period, StandardUnit.BYTES));
        configs.add(new MetricConfig("AWS/EC2", "NetworkPacketsIn", instanceId, null, period, StandardUnit.COUNT));
        configs.add(new MetricConfig("AWS/EC2", "NetworkPacketsOut", instanceId, null, period, StandardUnit.COUNT));
        configs.add(new MetricConfig("AWS/EC2", "StatusCheckFailed", instanceId, null, period, StandardUnit.COUNT));

        return configs;
    }

    /**
     * Helper method to create metric configs for EBS volumes.
     *
     * @param volumeIds List of EBS volume IDs
     * @param period Metric period in seconds
     * @return List of metric configs
     */
    public List<MetricConfig> createEBSMetricConfigs(List<String> volumeIds, int period) {
        List<MetricConfig> configs = new ArrayList<>();

        for (String volumeId : volumeIds) {
            // A fresh map per volume keeps volumes apart. The three configs of one volume share
            // this map, because MetricConfig stores the reference as given.
            Map<String, String> dims = new HashMap<>();
            dims.put("VolumeId", volumeId);

            configs.add(new MetricConfig("AWS/EBS", "VolumeReadOps", null, dims, period, StandardUnit.COUNT));
            configs.add(new MetricConfig("AWS/EBS", "VolumeWriteOps", null, dims, period, StandardUnit.COUNT));
            configs.add(new MetricConfig("AWS/EBS", "VolumeQueueLength", null, dims, period, StandardUnit.NONE));
        }

        return configs;
    }

    /**
     * Helper method to create metric configs for RDS instances.
     *
     * @param dbInstanceId RDS DB instance identifier
     * @param period Metric period in seconds
     * @return List of metric configs
     */
    public List<MetricConfig> createRDSMetricConfigs(String dbInstanceId, int period) {
        List<MetricConfig> configs = new ArrayList<>();
        // All nine configs hold this same map, so changing it later changes every one of them.
        Map<String, String> dims = new HashMap<>();
        dims.put("DBInstanceIdentifier", dbInstanceId);

        String ns = "AWS/RDS";
        configs.add(new MetricConfig(ns, "CPUUtilization", null, dims, period, StandardUnit.NONE));
        configs.add(new MetricConfig(ns, "DatabaseConnections", null, dims, period, StandardUnit.NONE));
        configs.add(new MetricConfig(ns, "FreeableMemory", null, dims, period, StandardUnit.NONE));
        configs.add(new MetricConfig(ns, "FreeStorageSpace", null, dims, period, StandardUnit.NONE));
        configs.add(new MetricConfig(ns, "ReadIOPS", null, dims, period, StandardUnit.NONE));
        configs.add(new MetricConfig(ns, "WriteIOPS", null, dims, period, StandardUnit.NONE));
        configs.add(new MetricConfig(ns, "ReplicaLag", null, dims, period, StandardUnit.NONE));
        configs.add(new MetricConfig(ns, "NetworkReceiveThroughput", null, dims, period, StandardUnit.NONE));
        configs.add(new MetricConfig(ns, "NetworkTransmitThroughput", null, dims, period, StandardUnit.NONE));

        return configs;
    }

    /**
     * Creates metric configs for CloudWatch Agent metrics (mem_used_percent, diskio_io_time, etc.).
     * These metrics require the CloudWatch Agent to be installed on the instance.
     *
     * @param instanceId EC2 instance ID
     * @return List of metric configs for CloudWatch Agent metrics
     */
    public List<MetricConfig> createCWAgentMetricConfigs(String instanceId) {
        int period = 60; // 1 minute
        List<MetricConfig> configs = new ArrayList<>();

        configs.add(new MetricConfig("CWAgent", "mem_used_percent", instanceId, null, period, StandardUnit.NONE));
        configs.add(new MetricConfig("CWAgent", "diskio_io_time", instanceId, null, period, StandardUnit.NONE));
        configs.add(new MetricConfig("CWAgent", "disk_used_percent", instanceId, null, period, StandardUnit.NONE));

        return configs;
    }

    /**
     * Creates metric configs from discovered metrics.
     * This method takes metrics discovered via ListMetrics API and creates MetricConfig objects.
     *
     * @param discoveredMetrics List of Metric objects from ListMetrics API
     * @param period Metric period in seconds
     * @return List of MetricConfig objects ready for GetMetricData
     */
    public List<MetricConfig> createMetricConfigsFromDiscovery(
            List<software.amazon.awssdk.services.cloudwatch.model.Metric> discoveredMetrics,
            int period) {

        List<MetricConfig> configs = new ArrayList<>();

        for (software.amazon.awssdk.services.cloudwatch.model.Metric metric : discoveredMetrics) {
            // Extract dimensions from the discovered metric
            Map<String, String> dimensions = new HashMap<>();
            // A repeated dimension name keeps its last value. Any InstanceId dimension arrives
            // here, which is why instanceId is passed as null below.
            for (Dimension dim : metric.dimensions()) {
                dimensions.put(dim.name(), dim.value());
            }

            // Create MetricConfig with discovered namespace, name, and dimensions
            MetricConfig config = new MetricConfig(
                metric.namespace(),
                metric.metricName(),
                null, // instanceId is in dimensions, not separate parameter
                dimensions,
                period,
                StandardUnit.NONE
            );

            configs.add(config);
        }

        return configs;
    }

    public int getQueryDelaySeconds() {
        return queryDelaySeconds;
    }
}

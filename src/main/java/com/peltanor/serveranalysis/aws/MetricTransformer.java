package com.peltanor.serveranalysis.aws;

import java.util.HashMap;
import java.util.Map;

/**
 * Transforms AWS CloudWatch metrics to WPI-compatible formats.
 * Handles unit conversions, per-second calculations, and metric standardization.
 */
public class MetricTransformer {
    
    /**
     * Filled once during class initialization and only read afterwards.
     */
    private static final Map<String, TransformFunction> TRANSFORMATIONS = new HashMap<>();
    
    static {
        // Network metrics (convert Bytes to Bytes/Second)
        TRANSFORMATIONS.put("NetworkIn", (value, period) -> value / period);
        TRANSFORMATIONS.put("NetworkOut", (value, period) -> value / period);
        TRANSFORMATIONS.put("NetworkPacketsIn", (value, period) -> value / period);
        TRANSFORMATIONS.put("NetworkPacketsOut", (value, period) -> value / period);
        
        // Disk I/O metrics (convert to per-second rates)
        TRANSFORMATIONS.put("DiskReadOps", (value, period) -> value / period);
        TRANSFORMATIONS.put("DiskWriteOps", (value, period) -> value / period);
        TRANSFORMATIONS.put("DiskReadBytes", (value, period) -> value / period);
        TRANSFORMATIONS.put("DiskWriteBytes", (value, period) -> value / period);
        
        // CPU and Memory metrics (already in percentage, use as-is)
        TRANSFORMATIONS.put("CPUUtilization", (value, period) -> value);
        TRANSFORMATIONS.put("MemoryUtilization", (value, period) -> value);
        
        // CloudWatch Agent metrics (already processed)
        TRANSFORMATIONS.put("mem_used_percent", (value, period) -> value);
        TRANSFORMATIONS.put("disk_used_percent", (value, period) -> value);
        TRANSFORMATIONS.put("diskio_io_time", (value, period) -> value);
        
        // EBS metrics (convert to per-second rates)
        TRANSFORMATIONS.put("EBSReadOps", (value, period) -> value / period);
        TRANSFORMATIONS.put("EBSWriteOps", (value, period) -> value / period);
        TRANSFORMATIONS.put("EBSReadBytes", (value, period) -> value / period);
        TRANSFORMATIONS.put("EBSWriteBytes", (value, period) -> value / period);
        
        // Volume metrics (per-second conversions)
        TRANSFORMATIONS.put("VolumeReadOps", (value, period) -> value / period);
        TRANSFORMATIONS.put("VolumeWriteOps", (value, period) -> value / period);
        TRANSFORMATIONS.put("VolumeQueueLength", (value, period) -> value); // Already a gauge metric
        
        // Status check metrics (binary values)
        TRANSFORMATIONS.put("StatusCheckFailed", (value, period) -> value);
        TRANSFORMATIONS.put("StatusCheckFailed_Instance", (value, period) -> value);
        TRANSFORMATIONS.put("StatusCheckFailed_System", (value, period) -> value);
        
        // RDS metrics (specific handling for replica lag in milliseconds)
        TRANSFORMATIONS.put("ReplicaLag", (value, period) -> value * 1000); // Convert seconds to milliseconds
        
        // EC2 credit metrics (for burstable instances)
        TRANSFORMATIONS.put("CPUCreditUsage", (value, period) -> value / period);
        TRANSFORMATIONS.put("CPUCreditBalance", (value, period) -> value); // Gauge metric
        TRANSFORMATIONS.put("CPUSurplusCreditBalance", (value, period) -> value); // Gauge metric
        TRANSFORMATIONS.put("CPUSurplusCreditsCharged", (value, period) -> value / period);
    }
    
    // WPI metric name mappings for consistent naming across dashboard
    private static final Map<String, String> METRIC_NAME_MAPPINGS = new HashMap<>();
    
    static {
        // EC2 basic metrics
        METRIC_NAME_MAPPINGS.put("CPUUtilization", "cpuTimeSeries");
        // Several CloudWatch names map to the same WPI name, e.g. MemoryUtilization and
        // mem_used_percent both feed memoryTimeSeries, so feeding both for one resource merges two
        // sources into one series.
        METRIC_NAME_MAPPINGS.put("MemoryUtilization", "memoryTimeSeries");
        METRIC_NAME_MAPPINGS.put("NetworkIn", "networkInTimeSeries");
        METRIC_NAME_MAPPINGS.put("NetworkOut", "networkOutTimeSeries");
        
        // Disk metrics
        METRIC_NAME_MAPPINGS.put("DiskReadOps", "diskReadOpsTimeSeries");
        METRIC_NAME_MAPPINGS.put("DiskWriteOps", "diskWriteOpsTimeSeries");
        METRIC_NAME_MAPPINGS.put("DiskReadBytes", "diskReadBytesTimeSeries");
        METRIC_NAME_MAPPINGS.put("DiskWriteBytes", "diskWriteBytesTimeSeries");
        METRIC_NAME_MAPPINGS.put("mem_used_percent", "memoryTimeSeries");
        METRIC_NAME_MAPPINGS.put("disk_used_percent", "diskUsageTimeSeries");
        METRIC_NAME_MAPPINGS.put("diskio_io_time", "diskIoTimeSeries");
        
        // Advanced EC2 metrics
        METRIC_NAME_MAPPINGS.put("NetworkPacketsIn", "networkPacketsInTimeSeries");
        METRIC_NAME_MAPPINGS.put("NetworkPacketsOut", "networkPacketsOutTimeSeries");
        // EBS volume, EC2 disk and RDS IOPS metrics all land in the same disk read/write series.
        METRIC_NAME_MAPPINGS.put("VolumeReadOps", "diskReadOpsTimeSeries");
        METRIC_NAME_MAPPINGS.put("VolumeWriteOps", "diskWriteOpsTimeSeries");
        METRIC_NAME_MAPPINGS.put("VolumeQueueLength", "diskQueueTimeSeries");
        
        // EBS detailed metrics
        METRIC_NAME_MAPPINGS.put("DiskIOPS", "diskIops");
        METRIC_NAME_MAPPINGS.put("DiskThroughput", "diskThroughput");
        
        // RDS metrics
        METRIC_NAME_MAPPINGS.put("DatabaseConnections", "rdsConnectionsTimeSeries");
        METRIC_NAME_MAPPINGS.put("FreeableMemory", "rdsFreeableMemoryTimeSeries");
        METRIC_NAME_MAPPINGS.put("FreeStorageSpace", "rdsFreeStorageTimeSeries");
        METRIC_NAME_MAPPINGS.put("ReplicaLag", "rdsReplicaLagTimeSeries");
        METRIC_NAME_MAPPINGS.put("ReadIOPS", "diskReadOpsTimeSeries");
        METRIC_NAME_MAPPINGS.put("WriteIOPS", "diskWriteOpsTimeSeries");
        METRIC_NAME_MAPPINGS.put("NetworkReceiveThroughput", "networkInTimeSeries");
        METRIC_NAME_MAPPINGS.put("NetworkTransmitThroughput", "networkOutTimeSeries");
    }
    
    // Recommended statistics for different metric types
    private static final Map<String, String> METRIC_STATISTICS = new HashMap<>();
    
    static {
        // Use Average for most metrics
        METRIC_STATISTICS.put("CPUUtilization", "Average");
        METRIC_STATISTICS.put("MemoryUtilization", "Average");
        
        // Use Sum for cumulative metrics
        METRIC_STATISTICS.put("NetworkIn", "Sum");
        METRIC_STATISTICS.put("NetworkOut", "Sum");
        METRIC_STATISTICS.put("DiskReadOps", "Sum");
        METRIC_STATISTICS.put("DiskWriteOps", "Sum");
        METRIC_STATISTICS.put("DiskReadBytes", "Sum");
        METRIC_STATISTICS.put("DiskWriteBytes", "Sum");
        METRIC_STATISTICS.put("NetworkPacketsIn", "Sum");
        METRIC_STATISTICS.put("NetworkPacketsOut", "Sum");
        
        // EBS metrics with specific statistics
        METRIC_STATISTICS.put("VolumeReadOps", "Sum");
        METRIC_STATISTICS.put("VolumeWriteOps", "Sum");
        METRIC_STATISTICS.put("VolumeQueueLength", "Average");
        
        // Status checks use Maximum to catch any failures
        METRIC_STATISTICS.put("StatusCheckFailed", "Maximum");
        METRIC_STATISTICS.put("StatusCheckFailed_Instance", "Maximum");
        METRIC_STATISTICS.put("StatusCheckFailed_System", "Maximum");
        
        // CloudWatch Agent metrics
        METRIC_STATISTICS.put("mem_used_percent", "Average");
        METRIC_STATISTICS.put("disk_used_percent", "Average");
        METRIC_STATISTICS.put("diskio_io_time", "Average");
        
        // Credit metrics
        METRIC_STATISTICS.put("CPUCreditUsage", "Sum");
        METRIC_STATISTICS.put("CPUCreditBalance", "Average");
    }
    
    /**
     * Functional interface for metric transformation functions.
     */
    @FunctionalInterface
    private interface TransformFunction {
        double apply(double value, int periodSeconds);
    }
    
    /**
     * Transforms a metric value from AWS units to WPI-compatible units.
     * @param metricName The CloudWatch metric name
     * @param value The raw metric value from AWS
     * @param periodSeconds The period over which the metric was aggregated
     * @return The transformed value ready for WPI dashboard
     */
    public double transform(String metricName, double value, int periodSeconds) {
        // Checked for every metric, even those returned unchanged, so a zero period never reaches
        // a division and never produces Infinity or NaN.
        if (periodSeconds <= 0) {
            throw new IllegalArgumentException("Period must be positive, got: " + periodSeconds);
        }
        
        TransformFunction transformer = TRANSFORMATIONS.get(metricName);
        if (transformer != null) {
            return transformer.apply(value, periodSeconds);
        }
        
        // Default: return value as-is for unmapped metrics
        return value;
    }
    
    /**
     * Gets the WPI-standardized metric name for a CloudWatch metric.
     * @param cloudWatchMetricName The CloudWatch metric name
     * @return The WPI dashboard metric name
     */
    public String getWpiMetricName(String cloudWatchMetricName) {
        // Unmapped names are returned as given, so the dashboard receives the raw CloudWatch name.
        return METRIC_NAME_MAPPINGS.getOrDefault(cloudWatchMetricName, cloudWatchMetricName);
    }
    
    /**
     * Gets the recommended CloudWatch statistic for a metric.
     * @param metricName The CloudWatch metric name
     * @return The recommended statistic (Average, Sum, Maximum, etc.)
     */
    public String getRecommendedStatistic(String metricName) {
        // Metrics not listed default to Average.
        return METRIC_STATISTICS.getOrDefault(metricName, "Average");
    }
    
    /**
     * Combines DiskReadOps and DiskWriteOps into a single DiskIOPS metric.
     * @param readOps Read operations per period
     * @param writeOps Write operations per period
     * @return Combined IOPS value
     */
    public double combineDiskIOPS(double readOps, double writeOps) {
        // The result keeps the units of its inputs: 120 reads and 30 writes per period give 150
        // per period, so pass values through transform first to get a per-second figure.
        return readOps + writeOps;
    }
    
    /**
     * Combines DiskReadBytes and DiskWriteBytes into a single DiskThroughput metric.
     * @param readBytes Read bytes per period
     * @param writeBytes Write bytes per period
     * @return Combined throughput value
     */
    public double combineDiskThroughput(double readBytes, double writeBytes) {
        return readBytes + writeBytes;
    }
    
    /**
     * Converts bytes to megabytes for human-readable display.
     * @param bytes Value in bytes
     * @return Value in megabytes
     */
    public double bytesToMegabytes(double bytes) {
        // Uses binary units: 5,242,880 bytes gives 5.0.
        return bytes / (1024.0 * 1024.0);
    }
    
    /**
     * Converts bytes to kilobytes for human-readable display.
     * @param bytes Value in bytes
     * @return Value in kilobytes
     */
    public double bytesToKilobytes(double bytes) {
        // Binary kilobytes: 2048 bytes gives 2.0.
        return bytes / 1024.0;
    }
    
    /**
     * Checks if a metric has a registered transformation.
     * @param metricName The metric name to check
     * @return true if a transformation is registered for the metric
     */
    public boolean requiresTransformation(String metricName) {
        return TRANSFORMATIONS.containsKey(metricName);
    }
    
    /**
     * Gets the appropriate monitoring interval based on whether detailed monitoring is enabled.
     * @param isDetailedMonitoring Whether detailed monitoring is enabled
     * @return Monitoring interval in seconds
     */
    public int getMonitoringInterval(boolean isDetailedMonitoring) {
        // The returned interval is suitable as the periodSeconds argument to transform.
        return isDetailedMonitoring ? 60 : 300; // 1 minute vs 5 minutes
    }
}

package com.peltanor.serveranalysis;

import java.util.List;
import java.util.Map;

/**
 * Interface for collecting server performance metrics from various sources,
 * such as AWS CloudWatch.
 */
public interface IServerMetricsCollector {
    
    /**
     * Initialize the collector with server configurations
     * @param configuration Collector-specific configuration
     */
    void initialize(Map<String, Object> configuration);
    
    /**
     * Collect metrics for all configured servers
     * @param serverIds List of server identifiers to collect metrics for
     * @return Map of serverId -> Map of metricName -> metricValue
     */
    Map<String, Map<String, Double>> collectMetrics(List<String> serverIds);
    
    /**
     * Get the supported metric names for this collector
     * @return List of metric names this collector can provide
     */
    List<String> getAvailableMetrics();
    
    /**
     * Check if this collector supports a specific metric
     * @param metricName The metric name to check
     * @return true if this collector can provide this metric
     */
    boolean supportsMetric(String metricName);
    
    /**
     * Get the collector type identifier
     * @return Unique identifier for this collector type (e.g., "CloudWatch")
     */
    String getCollectorType();
    
    /**
     * Get the recommended polling interval in seconds
     * @return Polling interval for this collector type
     */
    int getPollingInterval();
    
    /**
     * Validate access to the metric source (credentials, connectivity, etc.)
     * @return true if access is valid and collection can proceed
     */
    boolean validateAccess();
    
    /**
     * Shutdown and cleanup any resources
     */
    void shutdown();
}

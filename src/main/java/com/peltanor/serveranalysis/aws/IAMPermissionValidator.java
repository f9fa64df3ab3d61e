/*
 * Probes CloudWatch and EC2 access for one region by sending one small request per permission name
 * and classifying each outcome as GRANTED, DENIED or ERROR, based on whether the call returned or
 * threw. validatePermissions runs the required CloudWatch checks, then the required EC2 checks,
 * then the optional ones. It sorts every non-granted name into a missing-required or
 * missing-optional list and wraps everything in a ValidationResult, whose canProceed decides
 * whether collection continues. Outcomes are cached per region id for five minutes in two
 * concurrent maps that are written and cleared together. A cache hit rebuilds the lists from the
 * stored outcomes and applies the caller's current allowDegraded flag.
 */
package com.peltanor.serveranalysis.aws;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.cloudwatch.CloudWatchClient;
import software.amazon.awssdk.services.cloudwatch.model.DescribeAlarmsRequest;
import software.amazon.awssdk.services.cloudwatch.model.GetMetricDataRequest;
import software.amazon.awssdk.services.cloudwatch.model.GetMetricStatisticsRequest;
import software.amazon.awssdk.services.cloudwatch.model.ListMetricsRequest;
import software.amazon.awssdk.services.cloudwatch.model.Metric;
import software.amazon.awssdk.services.cloudwatch.model.MetricDataQuery;
import software.amazon.awssdk.services.cloudwatch.model.MetricStat;
import software.amazon.awssdk.services.cloudwatch.model.Statistic;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceStatusRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeTagsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;

/**
 * Validates IAM permissions required for AWS data collection.
 * Performs lightweight test calls and caches results to avoid repeated validation.
 */
public class IAMPermissionValidator {
    
    /**
     * Represents the result of a permission check.
     */
    public enum PermissionCheckResult {
        GRANTED,
        /**
         * Set when the call threw an SdkException whose message matches one of the phrases checked
         * in isAccessDenied.
         */
        DENIED,
        /**
         * Returned only for a permission name that none of the check methods' switch cases
         * recognise.
         */
        UNKNOWN,
        /**
         * Set for any other SdkException, such as a throttling or network failure; it still counts
         * as missing, because callers compare against GRANTED only.
         */
        ERROR
    }
    
    /**
     * Represents the overall validation result.
     */
    public static class ValidationResult {
        /**
         * True only when both missing lists are empty, so a single missing optional permission
         * makes this false.
         */
        private final boolean successful;
        private final Map<String, PermissionCheckResult> permissions;
        /**
         * The getters below return these stored references as they are, without copying, so a
         * caller that edits a returned list changes this result.
         */
        private final List<String> missingRequired;
        private final List<String> missingOptional;
        private final boolean allowDegraded;
        
        public ValidationResult(boolean successful, 
                              Map<String, PermissionCheckResult> permissions,
                              List<String> missingRequired,
                              List<String> missingOptional,
                              boolean allowDegraded) {
            this.successful = successful;
            this.permissions = permissions;
            this.missingRequired = missingRequired;
            this.missingOptional = missingOptional;
            this.allowDegraded = allowDegraded;
        }
        
        public boolean isSuccessful() { return successful; }
        public Map<String, PermissionCheckResult> getPermissions() { return permissions; }
        public List<String> getMissingRequired() { return missingRequired; }
        public List<String> getMissingOptional() { return missingOptional; }
        public boolean isAllowDegraded() { return allowDegraded; }
        
        /**
         * Determines if data collection should proceed based on validation result.
         */
        public boolean canProceed() {
            // Degraded mode is only possible when enabled and all required permissions are granted
            if (!successful && (!allowDegraded || !missingRequired.isEmpty())) {
                // For example, successful=false with allowDegraded=true and an empty
                // missingRequired reaches the return below and yields true, while any entry in
                // missingRequired, such as "ec2:DescribeTags", yields false whatever the flag is.
                return false;
            }
            return true;
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("IAM Permission Validation: ");
            
            // successful implies canProceed, so this first branch must be tested before the
            // degraded one for the SUCCESS wording to appear.
            if (successful) {
                sb.append("SUCCESS - All permissions granted");
            } else if (canProceed()) {
                // Reached only when missingRequired is empty, so listing just the optional names
                // covers everything missing.
                sb.append("DEGRADED - Missing optional permissions: ");
                sb.append(String.join(", ", missingOptional));
            } else {
                sb.append("FAILED - Missing required permissions: ");
                sb.append(String.join(", ", missingRequired));
            }
            
            return sb.toString();
        }
    }
    
    // Required CloudWatch permissions for performance monitoring
    public static final List<String> REQUIRED_CLOUDWATCH_PERMISSIONS = Arrays.asList(
        "cloudwatch:GetMetricData",
        "cloudwatch:ListMetrics",
        "cloudwatch:GetMetricStatistics"
    );
    
    // Required EC2 permissions for resource discovery
    public static final List<String> REQUIRED_EC2_PERMISSIONS = Arrays.asList(
        "ec2:DescribeInstances",
        "ec2:DescribeTags",
        "ec2:DescribeRegions"
    );
    
    // Optional permissions for enhanced functionality
    public static final List<String> OPTIONAL_PERMISSIONS = Arrays.asList(
        "cloudwatch:DescribeAlarms",
        "ec2:DescribeInstanceStatus",
        "ec2:DescribeVolumes"
    );
    
    // Cache for permission results per region (5 minute TTL)
    private final Map<String, Map<String, PermissionCheckResult>> regionPermissionCache = new ConcurrentHashMap<>();
    /**
     * Holds absolute epoch-millisecond deadlines keyed by region id, paired with
     * regionPermissionCache; an entry is used only while both maps contain the region.
     */
    private final Map<String, Long> regionCacheExpiryTimes = new ConcurrentHashMap<>();
    private static final long CACHE_DURATION_MS = 5 * 60 * 1000; // 5 minutes
    
    /**
     * Validates IAM permissions for a specific region with caching.
     * 
     * @param cloudWatchClient CloudWatch client for region
     * @param ec2Client EC2 client for region
     * @param region Region to validate
     * @param allowDegraded Whether to allow degraded mode if optional permissions missing
     * @return ValidationResult with detailed status
     */
    public ValidationResult validatePermissions(CloudWatchClient cloudWatchClient, 
                                              Ec2Client ec2Client, 
                                              Region region,
                                              boolean allowDegraded) {
        // The cache is keyed by region id alone, so a different pair of clients for the same
        // region within the TTL reuses the earlier outcomes.
        String regionId = region.id();
        
        // Check cache first
        if (isCacheValid(regionId)) {
            // allowDegraded is not cached; each call applies its own flag to the stored outcomes.
            return buildResultFromCache(regionId, allowDegraded);
        }
        
        Map<String, PermissionCheckResult> results = new HashMap<>();
        List<String> missingRequired = new ArrayList<>();
        List<String> missingOptional = new ArrayList<>();
        
        // Test required CloudWatch permissions
        for (String permission : REQUIRED_CLOUDWATCH_PERMISSIONS) {
            // No check short-circuits, so a cache miss always sends all nine probes even after the
            // first denial.
            PermissionCheckResult result = checkCloudWatchPermission(cloudWatchClient, permission);
            results.put(permission, result);
            // DENIED, ERROR and UNKNOWN are all treated as missing here.
            if (result != PermissionCheckResult.GRANTED) {
                missingRequired.add(permission);
            }
        }
        
        // Test required EC2 permissions
        for (String permission : REQUIRED_EC2_PERMISSIONS) {
            PermissionCheckResult result = checkEC2Permission(ec2Client, permission);
            results.put(permission, result);
            if (result != PermissionCheckResult.GRANTED) {
                missingRequired.add(permission);
            }
        }
        
        // Test optional permissions
        for (String permission : OPTIONAL_PERMISSIONS) {
            PermissionCheckResult result = checkOptionalPermission(cloudWatchClient, ec2Client, permission);
            results.put(permission, result);
            if (result != PermissionCheckResult.GRANTED) {
                missingOptional.add(permission);
            }
        }
        
        // Update cache
        updateCache(regionId, results);
        
        // Build final result
        boolean successful = missingRequired.isEmpty() && missingOptional.isEmpty();
        // The returned map is the same instance whose copy went into the cache, so later edits to
        // it do not alter cached outcomes.
        return new ValidationResult(successful, results, missingRequired, missingOptional, allowDegraded);
    }
    
    /**
     * Checks a single CloudWatch permission.
     */
    private PermissionCheckResult checkCloudWatchPermission(CloudWatchClient client, String permission) {
        try {
            // Each case returns GRANTED as soon as its request completes without throwing; the
            // response content is never inspected.
            switch (permission) {
                case "cloudwatch:GetMetricData":
                    // Test GetMetricData with minimal request
                    Metric metric = Metric.builder()
                            .namespace("AWS/EC2")
                            .metricName("CPUUtilization")
                            .build();
                    
                    MetricStat metricStat = MetricStat.builder()
                            .metric(metric)
                            .period(300)
                            .stat("Average")
                            .build();
                    
                    MetricDataQuery query = MetricDataQuery.builder()
                            .id("m1")
                            .metricStat(metricStat)
                            .returnData(true)
                            .build();
                    
                    // The window runs from 600 to 300 seconds ago, one 300-second period, so at
                    // most one datapoint can come back; the metric has no dimensions, so returned
                    // data is irrelevant and only acceptance of the call matters.
                    GetMetricDataRequest request = GetMetricDataRequest.builder()
                            .startTime(Instant.now().minusSeconds(600))
                            .endTime(Instant.now().minusSeconds(300))
                            .metricDataQueries(Arrays.asList(query))
                            .maxDatapoints(1)
                            .build();
                    
                    client.getMetricData(request);
                    return PermissionCheckResult.GRANTED;
                    
                // The paginator stream is lazy: limit(1) restricts the work to the first page, and
                // the forEach terminal operation is what actually sends that request, since
                // without it no call would be made.
                case "cloudwatch:ListMetrics":
                    // Test ListMetrics with minimal request
                    ListMetricsRequest listRequest = ListMetricsRequest.builder()
                            .namespace("AWS/EC2")
                            .build();
                    
                    // Use paginator but only get first page
                    client.listMetricsPaginator(listRequest).stream()
                            .limit(1)
                            .forEach(response -> {
                                // Just consume the first response to validate permission
                            });
                    
                    return PermissionCheckResult.GRANTED;
                    
                // Covers the last 300 seconds with a matching 300-second period.
                case "cloudwatch:GetMetricStatistics":
                    // Test GetMetricStatistics with minimal request
                    GetMetricStatisticsRequest statsRequest = GetMetricStatisticsRequest.builder()
                            .namespace("AWS/EC2")
                            .metricName("CPUUtilization")
                            .startTime(Instant.now().minusSeconds(300))
                            .endTime(Instant.now())
                            .period(300)
                            .statistics(Statistic.AVERAGE)
                            .build();
                    
                    client.getMetricStatistics(statsRequest);
                    return PermissionCheckResult.GRANTED;
                    
                default:
                    // None of the names in REQUIRED_CLOUDWATCH_PERMISSIONS reaches this branch.
                    return PermissionCheckResult.UNKNOWN;
            }
            
        } catch (SdkException e) {
            // Check if it's a permission error
            if (isAccessDenied(e)) {
                // Classification relies only on message text, not on an error code.
                return PermissionCheckResult.DENIED;
            }
            // Other errors might indicate the permission exists but there's another issue
            return PermissionCheckResult.ERROR;
        }
    }
    
    /**
     * Checks a single EC2 permission.
     */
    private PermissionCheckResult checkEC2Permission(Ec2Client client, String permission) {
        try {
            switch (permission) {
                case "ec2:DescribeInstances":
                    // Test with minimal request
                    DescribeInstancesRequest instancesRequest = DescribeInstancesRequest.builder()
                            .maxResults(5) // Limit results to minimize data transfer
                            .build();
                    
                    client.describeInstances(instancesRequest);
                    return PermissionCheckResult.GRANTED;
                    
                case "ec2:DescribeTags":
                    // Test with minimal request
                    DescribeTagsRequest tagsRequest = DescribeTagsRequest.builder()
                            .maxResults(5)
                            .build();
                    
                    client.describeTags(tagsRequest);
                    return PermissionCheckResult.GRANTED;
                    
                // Uses the no-argument overload, which lists regions without any filter.
                case "ec2:DescribeRegions":
                    // Test region access
                    client.describeRegions();
                    return PermissionCheckResult.GRANTED;
                    
                default:
                    // None of the names in REQUIRED_EC2_PERMISSIONS reaches this branch.
                    return PermissionCheckResult.UNKNOWN;
            }
            
        } catch (SdkException e) {
            if (isAccessDenied(e)) {
                return PermissionCheckResult.DENIED;
            }
            return PermissionCheckResult.ERROR;
        }
    }
    
    /**
     * Checks an optional permission.
     */
    private PermissionCheckResult checkOptionalPermission(CloudWatchClient cloudWatchClient, 
                                                         Ec2Client ec2Client, 
                                                         String permission) {
        try {
            // Each case calls whichever of the two clients owns the API named by the permission
            // prefix.
            switch (permission) {
                case "ec2:DescribeInstanceStatus":
                    DescribeInstanceStatusRequest statusRequest = DescribeInstanceStatusRequest.builder()
                            .maxResults(5)
                            .build();
                    ec2Client.describeInstanceStatus(statusRequest);
                    return PermissionCheckResult.GRANTED;
                    
                case "cloudwatch:DescribeAlarms":
                    // maxRecords(1) caps the response at a single alarm.
                    DescribeAlarmsRequest alarmsRequest = DescribeAlarmsRequest.builder()
                            .maxRecords(1)
                            .build();
                    cloudWatchClient.describeAlarms(alarmsRequest);
                    return PermissionCheckResult.GRANTED;
                    
                case "ec2:DescribeVolumes":
                    DescribeVolumesRequest volumesRequest = DescribeVolumesRequest.builder()
                            .maxResults(5)
                            .build();
                    ec2Client.describeVolumes(volumesRequest);
                    return PermissionCheckResult.GRANTED;
                    
                default:
                    // None of the names in OPTIONAL_PERMISSIONS reaches this branch.
                    return PermissionCheckResult.UNKNOWN;
            }
            
        } catch (SdkException e) {
            if (isAccessDenied(e)) {
                return PermissionCheckResult.DENIED;
            }
            return PermissionCheckResult.ERROR;
        }
    }
    
    /**
     * Determines if an SDK exception indicates access denied.
     */
    private boolean isAccessDenied(SdkException e) {
        String message = e.getMessage();
        // An exception without a message is never treated as denial, so it is classified as ERROR.
        if (message == null) return false;
        
        // Lower-casing makes the phrase match case-insensitive; for example, a message containing
        // "is not authorized to perform" matches the last phrase and yields DENIED.
        String lowerMessage = message.toLowerCase();
        return lowerMessage.contains("access denied") ||
               lowerMessage.contains("unauthorized") ||
               lowerMessage.contains("forbidden") ||
               lowerMessage.contains("not authorized");
    }
    
    /**
     * Updates the cache with new permission results.
     */
    private void updateCache(String regionId, Map<String, PermissionCheckResult> results) {
        // Stores a copy, so the results map handed back to the caller and the cached map can
        // change independently.
        regionPermissionCache.put(regionId, new HashMap<>(results));
        // Example: an update at 1,000,000 ms sets the deadline to 1,300,000; a lookup at 1,299,999
        // uses the cache, but one at exactly 1,300,000 probes again because isCacheValid compares
        // with a strict less-than.
        regionCacheExpiryTimes.put(regionId, System.currentTimeMillis() + CACHE_DURATION_MS);
    }
    
    /**
     * Checks if the cache entry for a region is still valid.
     */
    private boolean isCacheValid(String regionId) {
        // Expired entries are not removed here; they stay in both maps until the next updateCache
        // overwrites them or clearCache removes them.
        Long expiryTime = regionCacheExpiryTimes.get(regionId);
        return expiryTime != null && 
               System.currentTimeMillis() < expiryTime &&
               regionPermissionCache.containsKey(regionId);
    }
    
    /**
     * Builds a ValidationResult from cached data.
     */
    private ValidationResult buildResultFromCache(String regionId, boolean allowDegraded) {
        Map<String, PermissionCheckResult> cachedResults = regionPermissionCache.get(regionId);
        // Returns null if the region's outcomes are absent at this moment, and validatePermissions
        // hands that null straight to its caller.
        if (cachedResults == null) return null;
        
        // Rebuilt from scratch on every hit, so the order of names follows the static lists just
        // as on a fresh validation.
        List<String> missingRequired = new ArrayList<>();
        List<String> missingOptional = new ArrayList<>();
        
        // Process cached results
        for (String permission : REQUIRED_CLOUDWATCH_PERMISSIONS) {
            // A permission with no cached entry reads as null, which is not GRANTED, so it counts
            // as missing.
            if (cachedResults.get(permission) != PermissionCheckResult.GRANTED) {
                missingRequired.add(permission);
            }
        }
        
        for (String permission : REQUIRED_EC2_PERMISSIONS) {
            if (cachedResults.get(permission) != PermissionCheckResult.GRANTED) {
                missingRequired.add(permission);
            }
        }
        
        for (String permission : OPTIONAL_PERMISSIONS) {
            if (cachedResults.get(permission) != PermissionCheckResult.GRANTED) {
                missingOptional.add(permission);
            }
        }
        
        boolean successful = missingRequired.isEmpty() && missingOptional.isEmpty();
        // A copy is returned, so a caller that edits the result's map cannot alter the cached
        // outcomes.
        return new ValidationResult(successful, new HashMap<>(cachedResults), 
                                  missingRequired, missingOptional, allowDegraded);
    }
    
    /**
     * Clears the permission cache for all regions.
     */
    public void clearCache() {
        // The two maps are cleared one after the other, so a concurrent validatePermissions may
        // see one cleared before the other; isCacheValid then treats the region as uncached.
        regionPermissionCache.clear();
        regionCacheExpiryTimes.clear();
    }
    
    /**
     * Clears the permission cache for a specific region.
     */
    public void clearCache(String regionId) {
        // Removing both entries makes the next validatePermissions for this region send fresh
        // probes regardless of the remaining TTL.
        regionPermissionCache.remove(regionId);
        regionCacheExpiryTimes.remove(regionId);
    }
}

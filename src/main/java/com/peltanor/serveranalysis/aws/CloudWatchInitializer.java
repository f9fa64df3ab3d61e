package com.peltanor.serveranalysis.aws;

import com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration;
import com.peltanor.serveranalysis.ServerAnalysisManager;
import com.dalvinia.servers.CloudWatchServerMonitorConfiguration;
import com.dalvinia.servers.CloudWatchTagRuleServerMonitorConfiguration;
import com.dalvinia.servers.RDSServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Utility class for initializing and managing CloudWatch metrics collection.
 * Provides convenience methods for common initialization patterns.
 */
public class CloudWatchInitializer {
    
    private static final Logger logger = Logger.getLogger(CloudWatchInitializer.class.getName());
    
    private static CloudWatchMetricsCollector currentCollector = null;
    private static MonitoringAccountConfiguration activeMonitoringAccount = null;
    
    private CloudWatchInitializer() {
        // Utility class
    }
    
    /**
     * Initialize CloudWatch with the default configuration.
     * 
     * @return true if initialization succeeded
     */
    public static boolean initializeDefault() {
        CloudWatchConfiguration config = createDefaultConfiguration();
        return initialize(config);
    }
    
    /**
     * Initialize CloudWatch with a monitoring account configuration.
     * Converts the MonitoringAccountConfiguration to CloudWatchConfiguration.
     *
     * @param account Monitoring account with CloudWatch credentials
     * @return true if initialization succeeded
     */
    public static synchronized boolean initializeFromMonitoringAccount(MonitoringAccountConfiguration account) {
        CloudWatchConfiguration config = createDefaultConfiguration();
        config.setAwsAccessKeyId(account.getAccessKeyId());
        config.setAwsSecretAccessKey(account.getSecretAccessKey());
        config.setRegions(account.getRegions());
        // Validation is forced here, so bad credentials make this method return false instead of
        // leaving an unusable collector registered.
        config.setValidateOnStartup(true);

        List<String> selectedIds = account.getSelectedInstanceIds();
        // A null or empty selection means every instance is auto-discovered, not that none are
        // monitored.
        if (selectedIds != null && !selectedIds.isEmpty()) {
            config.setInstanceIds(selectedIds);
            config.setAutoDiscoverInstances(false);
        } else {
            config.setAutoDiscoverInstances(true);
        }

        String roleArn = account.getRoleArn();
        // The external id is copied only together with a non-empty role ARN. Without a role it is
        // ignored.
        if (roleArn != null && !roleArn.isEmpty()) {
            config.setRoleArn(roleArn);
            config.setExternalId(account.getExternalId());
        }

        boolean success = initialize(config);
        // On failure the active account is left null, because initialize has already run shutdown.
        if (success) {
            activeMonitoringAccount = account;
        }
        return success;
    }

    /**
     * Get the currently active monitoring account configuration.
     *
     * @return Active monitoring account, or null if not initialized from account
     */
    public static MonitoringAccountConfiguration getActiveMonitoringAccount() {
        return activeMonitoringAccount;
    }

    /**
     * Ensure CloudWatch is initialized for the given monitoring account.
     * If already initialized with the same account, this is a no-op.
     *
     * @param account Monitoring account to initialize CloudWatch for
     * @return true if CloudWatch is now initialized for this account
     */
    public static synchronized boolean ensureInitialized(MonitoringAccountConfiguration account) {
        if (account == null) {
            throw new NullPointerException("account");
        }

        // Check if already initialized for this account
        if (activeMonitoringAccount != null &&
            activeMonitoringAccount.getName().equals(account.getName()) &&
            isInitialized()) {
            return true;
        }

        // Initialize with this account
        return initializeFromMonitoringAccount(account);
    }

    /**
     * Shuts down the CloudWatch collector unless a CloudWatch, tag rule or RDS
     * server monitor configuration is still enabled.
     */
    public static synchronized void shutdownIfNoEnabledConfigs() {
        if (currentCollector == null) {
            return;
        }
        int remaining = 0;
        for (ServerMonitorConfiguration cfg : ServerMonitorConfigurationManager.INSTANCE.getConfigurations()) {
            boolean cloudWatchRow = (Object) cfg instanceof CloudWatchServerMonitorConfiguration
                    || cfg instanceof CloudWatchTagRuleServerMonitorConfiguration
                    || (Object) cfg instanceof RDSServerMonitorConfiguration;
            if (cloudWatchRow && cfg.isEnabled()) {
                // One enabled CloudWatch, tag rule or RDS configuration is enough to keep the
                // collector. The loop stops there, so remaining is only ever 0 or 1.
                remaining++;
                break;
            }
        }
        if (remaining == 0) {
            shutdown();
        }
    }

    /**
     * Discover EC2 instances accessible by the given monitoring account.
     * Uses auto-discovery with no instance ID filter.
     *
     * @param account Monitoring account with CloudWatch credentials
     * @return List of EC2 instances
     */
    public static List<EC2ServerAdapter> discoverInstancesForAccount(MonitoringAccountConfiguration account) {
        if (account == null) {
            throw new NullPointerException("account");
        }

        CloudWatchConfiguration config = createDefaultConfiguration();
        config.setAwsAccessKeyId(account.getAccessKeyId());
        config.setAwsSecretAccessKey(account.getSecretAccessKey());
        config.setRegions(account.getRegions());
        config.setAutoDiscoverInstances(true);

        String roleArn = account.getRoleArn();
        if (roleArn != null && !roleArn.isEmpty()) {
            config.setRoleArn(roleArn);
            config.setExternalId(account.getExternalId());
        }

        // Create a temporary collector just for discovery
        CloudWatchMetricsCollector temp = new CloudWatchMetricsCollector(config);
        try {
            if (!temp.isSupported()) {
                logger.warning("Temp CloudWatch collector for instance discovery is not supported");
                return new ArrayList<>();
            }
            return temp.discoverEC2Instances();
        } finally {
            temp.shutdown();
        }
    }

    /**
     * Discover RDS instances accessible by the given monitoring account.
     */
    public static List<RDSServerAdapter> discoverDatabasesForAccount(MonitoringAccountConfiguration account,
            List<String> warningsOut) {
        if (account == null) {
            throw new NullPointerException("account");
        }

        CloudWatchConfiguration config = createDefaultConfiguration();
        config.setAwsAccessKeyId(account.getAccessKeyId());
        config.setAwsSecretAccessKey(account.getSecretAccessKey());
        config.setRegions(account.getRegions());
        config.setAutoDiscoverInstances(true);

        String roleArn = account.getRoleArn();
        if (roleArn != null && !roleArn.isEmpty()) {
            config.setRoleArn(roleArn);
            config.setExternalId(account.getExternalId());
        }

        CloudWatchMetricsCollector temp = new CloudWatchMetricsCollector(config);
        try {
            if (!temp.isSupported()) {
                logger.warning("Temp CloudWatch collector for RDS discovery is not supported");
                return new ArrayList<>();
            }
            List<RDSServerAdapter> dbs = temp.discoverRDSInstances();
            // Warnings are appended, not replaced. Passing null discards them.
            if (warningsOut != null) {
                warningsOut.addAll(temp.getRdsDiscoveryWarnings());
            }
            return dbs;
        } finally {
            temp.shutdown();
        }
    }

    /**
     * Describes the AWS credential identity for the given monitoring account.
     *
     * @return Description of the caller identity
     * @see CloudWatchMetricsCollector#describeCallerIdentity()
     */
    public static String describeCredentialsIdentity(MonitoringAccountConfiguration account) {
        if (account == null) {
            throw new NullPointerException("account");
        }
        CloudWatchConfiguration config = createDefaultConfiguration();
        config.setAwsAccessKeyId(account.getAccessKeyId());
        config.setAwsSecretAccessKey(account.getSecretAccessKey());
        config.setRegions(account.getRegions());
        String roleArn = account.getRoleArn();
        if (roleArn != null && !roleArn.isEmpty()) {
            config.setRoleArn(roleArn);
            config.setExternalId(account.getExternalId());
        }
        // This path does not check isSupported before the call.
        CloudWatchMetricsCollector temp = new CloudWatchMetricsCollector(config);
        try {
            return temp.describeCallerIdentity();
        } finally {
            temp.shutdown();
        }
    }

    /**
     * Initialize CloudWatch with the provided configuration.
     *
     * @param configuration CloudWatch configuration
     * @return true if initialization succeeded
     */
    public static synchronized boolean initialize(CloudWatchConfiguration configuration) {
        try {
            // Shutdown any existing collector
            shutdown();

            // Create and register new collector
            CloudWatchMetricsCollector collector = new CloudWatchMetricsCollector(configuration);

            // The unsupported collector is never registered, so it does not need to be
            // unregistered on this path.
            if (!collector.isSupported()) {
                logger.warning("CloudWatch collector is not supported with current configuration");
                return false;
            }

            ServerAnalysisManager manager = ServerAnalysisManager.getInstance();
            manager.registerCollector(collector);

            // currentCollector is set only after registration succeeds, so a registration
            // exception leaves it null.
            currentCollector = collector;

            logger.info("CloudWatch metrics collector initialized successfully");

            // Perform actual access validation if requested
            if (configuration.isValidateOnStartup()) {
                boolean accessValid = collector.validateAccess();
                if (accessValid) {
                    logger.info("CloudWatch access validation succeeded");
                    return true;
                } else {
                    logger.warning("CloudWatch access validation failed - credentials are invalid or missing permissions");
                    // Clean up the failed collector
                    shutdown();
                    return false;
                }
            }

            return true;

        } catch (Exception e) {
            logger.severe("Failed to initialize CloudWatch metrics collector: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Update the configuration of the current CloudWatch collector.
     *
     * @param configuration New configuration
     * @return true if update succeeded
     */
    public static boolean updateConfiguration(CloudWatchConfiguration configuration) {
        if (currentCollector == null) {
            logger.warning("No CloudWatch collector is currently initialized");
            return false;
        }

        try {
            currentCollector.updateConfiguration(configuration);
            logger.info("CloudWatch configuration updated successfully");
            return true;
        } catch (Exception e) {
            logger.severe("Failed to update CloudWatch configuration: " + e.getMessage());
            return false;
        }
    }

    /**
     * Shutdown CloudWatch metrics collection.
     */
    public static synchronized void shutdown() {
        if (currentCollector != null) {
            try {
                ServerAnalysisManager manager = ServerAnalysisManager.getInstance();
                // The collector is removed by the literal type "CloudWatch". This only matches if
                // the collector registered itself under that same type; otherwise its entry stays
                // in the manager and the next initialize fails on registration.
                manager.unregisterCollector("CloudWatch");
                currentCollector.shutdown();
                currentCollector = null;
                // The active account is cleared along with the collector, so ensureInitialized
                // cannot treat a stopped collector as the same account already running.
                activeMonitoringAccount = null;
                logger.info("CloudWatch metrics collector shut down");
            } catch (Exception e) {
                logger.warning("Error shutting down CloudWatch collector: " + e.getMessage());
            }
        }
    }
    
    /**
     * Check if CloudWatch collector is currently initialized.
     * 
     * @return true if CloudWatch is initialized and ready
     */
    public static boolean isInitialized() {
        // Being non-null is not enough. The collector must also still report itself as supported.
        return currentCollector != null && currentCollector.isSupported();
    }
    
    /**
     * Get the current CloudWatch collector instance.
     * 
     * @return CloudWatch collector or null if not initialized
     */
    public static CloudWatchMetricsCollector getCurrentCollector() {
        return currentCollector;
    }
    
    /**
     * Create a default CloudWatch configuration.
     * 
     * @return Default CloudWatch configuration
     */
    private static CloudWatchConfiguration createDefaultConfiguration() {
        CloudWatchConfiguration config = new CloudWatchConfiguration();
        
        // Enable by default
        config.setEnabled(true);
        
        // Default regions
        config.setRegions(Arrays.asList("us-east-1"));
        
        config.setPollingIntervalSeconds(60);
        
        config.setQueryDelaySeconds(120);
        
        config.setAllowDegradedMode(true);
        
        // Don't validate on startup by default
        config.setValidateOnStartup(false);
        
        return config;
    }
    
    /**
     * Create a CloudWatch configuration for development/testing.
     * 
     * @param profileName AWS profile name
     * @return CloudWatch configuration for development
     */
    public static CloudWatchConfiguration createDevelopmentConfiguration(String profileName) {
        CloudWatchConfiguration config = createDefaultConfiguration();
        config.setAwsProfile(profileName);
        config.setValidateOnStartup(true);
        config.setRegions(Arrays.asList("us-east-1", "us-west-2"));
        return config;
    }
    
    /**
     * Create a CloudWatch configuration for production.
     * 
     * @param regions Specific regions to monitor
     * @return CloudWatch configuration for production
     */
    public static CloudWatchConfiguration createProductionConfiguration(String... regions) {
        CloudWatchConfiguration config = createDefaultConfiguration();
        // With no arguments this becomes an empty region list, not the us-east-1 default.
        config.setRegions(Arrays.asList(regions));
        // 300 seconds means one poll every 5 minutes, compared with 60 seconds in the default
        // configuration.
        config.setPollingIntervalSeconds(300);
        config.setAllowDegradedMode(false);
        return config;
    }
}

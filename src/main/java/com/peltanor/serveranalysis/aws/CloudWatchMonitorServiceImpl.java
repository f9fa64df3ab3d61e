/*
 * Exposes CloudWatch monitoring by account name: each public method resolves the name to a
 * MonitoringAccountConfiguration through lookup, then hands it to static CloudWatchInitializer
 * calls. Discovery merges EC2 instances and RDS databases into one InstanceDescriptor list,
 * labelled "EC2" or "RDS" in the last field, and returns it with any warnings gathered along the
 * way.
 */
package com.peltanor.serveranalysis.aws;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration;
import com.dalvinia.servers.CloudWatchMonitorService;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of CloudWatchMonitorService.
 *
 * Each method takes the account name, looks up the matching
 * MonitoringAccountConfiguration, and delegates to CloudWatchInitializer.
 */
public class CloudWatchMonitorServiceImpl implements CloudWatchMonitorService {

    @Override
    public void ensureInitialized(String accountName) throws Exception {
        MonitoringAccountConfiguration account = lookup(accountName);
        boolean ok = CloudWatchInitializer.ensureInitialized(account);
        // A false result from the initializer becomes a checked Exception naming the account, so
        // callers cannot mistake a failed start for success.
        if (!ok) {
            throw new Exception("CloudWatch collector failed to initialize for account: " + accountName);
        }
    }

    @Override
    public void shutdownIfNoEnabledConfigs() {
        CloudWatchInitializer.shutdownIfNoEnabledConfigs();
    }

    @Override
    public List<InstanceDescriptor> discoverInstancesForAccount(String accountName) throws Exception {
        // Returns only the descriptor list, so any warnings collected during discovery are dropped
        // here.
        return discoverResourcesForAccount(accountName).getInstances();
    }

    @Override
    public DiscoveryResult discoverResourcesForAccount(String accountName) throws Exception {
        MonitoringAccountConfiguration account = lookup(accountName);
        List<InstanceDescriptor> out = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // EC2 instances are added before RDS databases, so in the returned list every EC2 entry
        // comes first.
        for (EC2ServerAdapter a : CloudWatchInitializer.discoverInstancesForAccount(account)) {
            out.add(new InstanceDescriptor(
                a.getInstanceId(),
                a.getDisplayName(),
                a.getRegion(),
                a.getInstanceType(),
                a.getInstanceState(),
                a.getTags(),
                "EC2"
            ));
        }
        // The shared warnings list is passed in so RDS discovery can add messages to it, and those
        // messages reach the caller through the DiscoveryResult.
        for (RDSServerAdapter a : CloudWatchInitializer.discoverDatabasesForAccount(account, warnings)) {
            // For RDS, the engine fills the slot EC2 uses for instance type, and the status fills
            // the slot EC2 uses for state.
            out.add(new InstanceDescriptor(
                a.getDbInstanceIdentifier(),
                a.getDisplayName(),
                a.getRegion(),
                a.getEngine(),
                a.getStatus(),
                a.getTags(),
                "RDS"
            ));
        }
        return new DiscoveryResult(out, warnings);
    }

    @Override
    public String describeCredentialsIdentity(String accountName) throws Exception {
        MonitoringAccountConfiguration account = lookup(accountName);
        return CloudWatchInitializer.describeCredentialsIdentity(account);
    }

    private static MonitoringAccountConfiguration lookup(String accountName) throws Exception {
        if (accountName == null) throw new IllegalArgumentException("accountName is null");
        // Configurations are re-read on every call, and the first monitoring account whose name
        // matches exactly is returned.
        for (CloudAccountConfiguration cfg : CloudAccountConfiguration.readConfigurations()) {
            if (cfg instanceof MonitoringAccountConfiguration && accountName.equals(cfg.getName())) {
                return (MonitoringAccountConfiguration) cfg;
            }
        }
        throw new Exception("Monitoring account not found: " + accountName);
    }
}

/*
 * Mutable bean holding the settings of CloudWatch metrics collection, read by the collector. The
 * setters for lists copy their input and turn null into an empty list, while the getters return
 * the stored objects themselves. The defaults are disabled, auto-discovery on, every instance
 * matched, 60-second polling, a 120-second query delay, degraded mode allowed and no startup
 * validation.
 */
package com.peltanor.serveranalysis.aws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The settings of CloudWatch metrics collection: whether it runs, the AWS credentials (access key
 * and secret with an optional session token, or a named profile, optionally with a role to
 * assume), the regions and instances to watch, and the polling timing.
 *
 * @see CloudWatchMetricsCollector
 */
public class CloudWatchConfiguration {

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAwsAccessKeyId() {
        return awsAccessKeyId;
    }

    public void setAwsAccessKeyId(String awsAccessKeyId) {
        this.awsAccessKeyId = awsAccessKeyId;
    }

    public String getAwsSecretAccessKey() {
        return awsSecretAccessKey;
    }

    public void setAwsSecretAccessKey(String awsSecretAccessKey) {
        this.awsSecretAccessKey = awsSecretAccessKey;
    }

    /** The session token of temporary credentials; none is set by this tool's configurations. */
    public String getAwsSessionToken() {
        return awsSessionToken;
    }

    public String getAwsProfile() {
        return awsProfile;
    }

    public void setAwsProfile(String awsProfile) {
        this.awsProfile = awsProfile;
    }

    /**
     * The role to assume after signing in with the key pair or the profile.
     */
    public String getRoleArn() {
        return roleArn;
    }

    public void setRoleArn(String roleArn) {
        this.roleArn = roleArn;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    /** @return the regions to watch; never null. */
    public List<String> getRegions() {
        // This is the stored list, not a copy, so changes made through it change this
        // configuration.
        return regions;
    }

    public void setRegions(List<String> regions) {
        // The list is copied, so the caller's later edits do not show here, and null becomes an
        // empty list.
        this.regions = regions == null ? new ArrayList<String>() : new ArrayList<String>(regions);
    }

    public void setInstanceIds(List<String> instanceIds) {
        // Copied the same way as the regions: null becomes an empty list.
        this.instanceIds = instanceIds == null ? new ArrayList<String>() : new ArrayList<String>(instanceIds);
    }

    public void setAutoDiscoverInstances(boolean autoDiscoverInstances) {
        this.autoDiscoverInstances = autoDiscoverInstances;
    }

    /** The tags (name to value) an instance must carry to be watched; empty for every instance. */
    public Map<String, String> getInstanceTags() {
        return instanceTags;
    }

    public int getPollingIntervalSeconds() {
        return pollingIntervalSeconds;
    }

    /**
     * The number of seconds between polls; no range is enforced here.
     */
    public void setPollingIntervalSeconds(int pollingIntervalSeconds) {
        this.pollingIntervalSeconds = pollingIntervalSeconds;
    }

    /** How long CloudWatch lags behind: queries end this many seconds before now. */
    public int getQueryDelaySeconds() {
        return queryDelaySeconds;
    }

    public void setQueryDelaySeconds(int queryDelaySeconds) {
        this.queryDelaySeconds = queryDelaySeconds;
    }

    /** Whether collection goes on with the metrics that can be had when some can't. */
    public boolean isAllowDegradedMode() {
        return allowDegradedMode;
    }

    public void setAllowDegradedMode(boolean allowDegradedMode) {
        this.allowDegradedMode = allowDegradedMode;
    }

    /** Whether the credentials are checked with AWS when collection starts. */
    public boolean isValidateOnStartup() {
        return validateOnStartup;
    }

    public void setValidateOnStartup(boolean validateOnStartup) {
        this.validateOnStartup = validateOnStartup;
    }

    /**
     * Collection is off until enabled is set.
     */
    private boolean enabled;
    private String awsAccessKeyId;
    private String awsSecretAccessKey;
    private String awsSessionToken;
    private String awsProfile;
    private String roleArn;
    private String externalId;
    /**
     * An empty list is the default, so getRegions never returns null until a setter replaces it.
     */
    private List<String> regions = new ArrayList<String>();
    private List<String> instanceIds = new ArrayList<String>();
    /**
     * Instances are discovered on their own by default, rather than only the listed ids being
     * used.
     */
    private boolean autoDiscoverInstances = true;
    /**
     * The default empty map means no tag filter, so every instance matches.
     */
    private Map<String, String> instanceTags = Collections.emptyMap();
    private int pollingIntervalSeconds = 60;
    /**
     * With the 120-second default, a poll at time t asks for data up to t minus 120 seconds.
     */
    private int queryDelaySeconds = 120;
    /**
     * Degraded collection is allowed by default.
     */
    private boolean allowDegradedMode = true;
    /**
     * Credentials are not checked at startup unless this is set.
     */
    private boolean validateOnStartup;
}

/*
 * Holds a small serializable snapshot of one RDS database instance. The identifier and region are
 * required and fixed; engine, status, storage size and tags sit beside them. fromAwsDBInstance
 * copies values out of the SDK DBInstance, so the adapter keeps no SDK object. The identifier and
 * region build the storage key, and a non-blank Name tag overrides the identifier as the display
 * name.
 */
package com.peltanor.serveranalysis.aws;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.services.rds.model.DBInstance;
import software.amazon.awssdk.services.rds.model.Tag;

/**
 * Lightweight adapter that stores only the minimal server metadata we need.
 * Supports display and storage key generation.
 */
public class RDSServerAdapter implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 1024^3 = 1,073,741,824, so an allocated storage of 20 becomes 21,474,836,480 bytes.
     */
    private static final long BYTES_PER_GB = 1024L * 1024L * 1024L;

    private final String dbInstanceIdentifier;
    private final String region;
    /**
     * When the public constructor is used alone, these stay null and the storage stays 0; only the
     * factory fills them.
     */
    private String engine;
    private String status;
    private long allocatedStorageBytes;

    // store tags as simple key-value pairs
    private Map<String, String> tags;

    public RDSServerAdapter(String dbInstanceIdentifier, String region) {
        if (dbInstanceIdentifier == null || dbInstanceIdentifier.isEmpty()) {
            throw new IllegalArgumentException("DBInstanceIdentifier cannot be null or empty");
        }
        if (region == null || region.isEmpty()) {
            throw new IllegalArgumentException("Region cannot be null or empty");
        }
        this.dbInstanceIdentifier = dbInstanceIdentifier;
        this.region = region;
        this.tags = new HashMap<>();
    }

    /**
     * Factory method to create adapter from AWS DBInstance.
     */
    public static RDSServerAdapter fromAwsDBInstance(DBInstance instance, String region) {
        if (instance == null) {
            throw new IllegalArgumentException("DBInstance cannot be null");
        }

        RDSServerAdapter adapter = new RDSServerAdapter(
            instance.dbInstanceIdentifier(),
            region
        );

        adapter.engine = instance.engine();
        adapter.status = instance.dbInstanceStatus();

        // A null storage value leaves the byte count at 0.
        if (instance.allocatedStorage() != null) {
            adapter.allocatedStorageBytes = instance.allocatedStorage().longValue() * BYTES_PER_GB;
        }

        // Tags with a null key or value are dropped, and a repeated key keeps its last value.
        if (instance.hasTagList() && instance.tagList() != null) {
            Map<String, String> tagMap = new HashMap<>();
            for (Tag tag : instance.tagList()) {
                if (tag.key() != null && tag.value() != null) {
                    tagMap.put(tag.key(), tag.value());
                }
            }
            adapter.setTags(tagMap);
        }

        return adapter;
    }

    /**
     * Get storage key in format: rds-{region}-{dbInstanceIdentifier}
     */
    public String getStorageKey() {
        // For region us-east-1 and identifier orders-db, this yields rds-us-east-1-orders-db.
        return "rds-" + region + "-" + dbInstanceIdentifier;
    }

    /**
     * Get display name for the RDS instance, preferring the tag "Name" when present.
     */
    public String getDisplayName() {
        if (tags != null) {
            String name = tags.get("Name");
            // A blank or whitespace-only Name tag falls back to the identifier.
            if (name != null && !name.trim().isEmpty()) {
                return name;
            }
        }
        return dbInstanceIdentifier;
    }

    public String getDbInstanceIdentifier() { return dbInstanceIdentifier; }
    public String getRegion() { return region; }
    public String getEngine() { return engine; }
    public String getStatus() { return status; }
    public long getAllocatedStorageBytes() { return allocatedStorageBytes; }
    /**
     * Returns a read-only view; tags change only through setTags.
     */
    public Map<String, String> getTags() { return Collections.unmodifiableMap(tags); }

    public void setTags(Map<String, String> tags) {
        // Null clears the tags. Otherwise the map is copied, so later edits to the caller's map do
        // not reach this adapter.
        this.tags = tags == null ? new HashMap<>() : new HashMap<>(tags);
    }

    @Override
    public String toString() {
        return "RDSServerAdapter{" +
                "dbInstanceIdentifier='" + dbInstanceIdentifier + '\'' +
                ", region='" + region + '\'' +
                ", engine='" + engine + '\'' +
                ", status='" + status + "'}";
    }
}

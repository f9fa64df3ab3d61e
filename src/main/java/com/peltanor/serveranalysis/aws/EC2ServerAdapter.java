/*
 * Serializable snapshot of an EC2 instance: id and region are fixed at construction, while type,
 * state and tags can change. fromAwsInstance copies these from an SDK Instance, dropping tags with
 * a null key or value. The storage key and display name are built from the stored fields, and the
 * two static helpers search and format any tag map, such as one from getTags.
 */
package com.peltanor.serveranalysis.aws;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.Tag;

/**
 * Lightweight adapter that stores only the minimal EC2 instance metadata we need: id, region,
 * type, state and tags. Supports display and storage key generation.
 */
public class EC2ServerAdapter implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The id and region are final because together they form the storage key.
     */
    private final String instanceId;
    private final String region;
    /**
     * The type and state may stay null when the SDK gives none.
     */
    private String instanceType;
    private String instanceState;

    // store tags as simple key-value pairs
    private Map<String, String> tags;

    /**
     * The instance id and region are required and must be non-empty, because they form the
     * storage key.
     */
    public EC2ServerAdapter(String instanceId, String region) {
        if (instanceId == null || instanceId.isEmpty()) {
            throw new IllegalArgumentException("InstanceId cannot be null or empty");
        }
        if (region == null || region.isEmpty()) {
            throw new IllegalArgumentException("Region cannot be null or empty");
        }
        this.instanceId = instanceId;
        this.region = region;
        this.tags = new HashMap<>();
    }

    /**
     * Factory method to create adapter from an AWS EC2 Instance.
     */
    public static EC2ServerAdapter fromAwsInstance(Instance instance, String region) {
        if (instance == null) {
            throw new IllegalArgumentException("Instance cannot be null");
        }
        // The constructor's checks run here, so an instance with a missing id, or an empty region,
        // throws IllegalArgumentException.
        EC2ServerAdapter adapter = new EC2ServerAdapter(instance.instanceId(), region);
        // The type is kept as its raw string, so values the SDK enum does not know are still kept.
        adapter.instanceType = instance.instanceTypeAsString();
        if (instance.state() != null) {
            adapter.instanceState = instance.state().nameAsString();
        }
        // Tags with a null key or value are dropped. For duplicate keys, the last one wins.
        if (instance.hasTags() && instance.tags() != null) {
            Map<String, String> tagMap = new HashMap<>();
            for (Tag tag : instance.tags()) {
                if (tag.key() != null && tag.value() != null) {
                    tagMap.put(tag.key(), tag.value());
                }
            }
            // setTags copies this map once more, so the adapter never shares it.
            adapter.setTags(tagMap);
        }
        return adapter;
    }

    /**
     * Get storage key in format: ec2-{region}-{instanceId}
     */
    public String getStorageKey() {
        // Region us-east-1 with id i-123 gives "ec2-us-east-1-i-123".
        return "ec2-" + region + "-" + instanceId;
    }

    /**
     * Get display name for the instance, preferring the tag "Name" when present.
     */
    public String getDisplayName() {
        String name = tags.get("Name");
        // A Name tag that is empty or only spaces falls back to the instance id.
        if (name != null && !name.trim().isEmpty()) {
            return name;
        }
        return instanceId;
    }

    public String getInstanceId() { return instanceId; }
    public String getRegion() { return region; }
    public String getInstanceType() { return instanceType; }
    public String getInstanceState() { return instanceState; }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    public void setInstanceState(String instanceState) {
        this.instanceState = instanceState;
    }

    /**
     * A read-only view, not a copy.
     */
    public Map<String, String> getTags() { return Collections.unmodifiableMap(tags); }

    public void setTags(Map<String, String> tags) {
        // The map is copied so later changes by the caller do not leak in, and null becomes an
        // empty map.
        this.tags = tags == null ? new HashMap<>() : new HashMap<>(tags);
    }

    /**
     * @return true when some tag value contains the term, ignoring case; a null or blank term
     *         matches nothing.
     */
    public static boolean tagValuesContain(Map<String, String> tags, String term) {
        if (tags == null || term == null || term.trim().isEmpty()) {
            return false;
        }
        // The term is trimmed and lowercased with Locale.ROOT, so " Prod " matches the value
        // "production".
        String needle = term.trim().toLowerCase(Locale.ROOT);
        for (String value : tags.values()) {
            // Null values are skipped; the first matching value ends the search.
            if (value != null && value.toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the tags other than "Name" as "key=value" pairs, sorted by key and separated by
     *         ", "; empty when there are none.
     */
    public static String formatTagsExcludingName(Map<String, String> tags) {
        if (tags == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // Copying into a TreeMap sorts by key: {Name=web, env=prod, app=shop} gives "app=shop,
        // env=prod".
        for (Map.Entry<String, String> tag : new TreeMap<>(tags).entrySet()) {
            if ("Name".equals(tag.getKey())) {
                continue;
            }
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(tag.getKey()).append('=').append(tag.getValue());
        }
        return text.toString();
    }

    @Override
    public String toString() {
        // The tags are left out of the text, and a missing type or state prints as 'null'.
        return "EC2ServerAdapter{" +
                "instanceId='" + instanceId + '\'' +
                ", region='" + region + '\'' +
                ", instanceType='" + instanceType + '\'' +
                ", instanceState='" + instanceState + "'}";
    }
}

package com.peltanor.serveranalysis;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Central manager for coordinating server performance metrics collection from multiple sources.
 * Supports registration of different metric collectors and provides a unified interface
 * for server analysis.
 */
public class ServerAnalysisManager {
    
    private static final Logger logger = Logger.getLogger(ServerAnalysisManager.class.getName());
    
    // Singleton instance
    private static volatile ServerAnalysisManager instance;
    
    // Registered metric collectors
    private final Map<String, IServerMetricsCollector> collectors = new ConcurrentHashMap<>();
    
    // Metric collection listeners for event notifications
    private final List<ServerMetricsListener> listeners = new CopyOnWriteArrayList<>();
    
    // Cached access validation results per collector type
    private final Map<String, Boolean> accessValidationCache = new ConcurrentHashMap<>();
    
    private volatile boolean initialized = false;
    
    private ServerAnalysisManager() {
        // Private constructor for singleton
    }
    
    /**
     * Get the singleton instance of ServerAnalysisManager
     */
    public static ServerAnalysisManager getInstance() {
        // The field is volatile so that a thread passing this unlocked check sees a fully built
        // instance. The second check under the lock keeps two racing threads from each creating
        // one.
        if (instance == null) {
            synchronized (ServerAnalysisManager.class) {
                if (instance == null) {
                    instance = new ServerAnalysisManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Register a metrics collector for a specific source
     * @param collector The collector to register
     */
    public void registerCollector(IServerMetricsCollector collector) {
        if (collector == null) {
            throw new IllegalArgumentException("Collector cannot be null");
        }
        // The type is the map key, so it must be non-null. A ConcurrentHashMap rejects null keys.
        String type = collector.getCollectorType();
        // putIfAbsent is atomic. When two threads register the same type at once, exactly one wins
        // and the other gets the exception below.
        IServerMetricsCollector existing = collectors.putIfAbsent(type, collector);
        
        if (existing != null) {
            throw new IllegalArgumentException("Collector of type " + type + " already registered");
        }
        
        notifyListeners(new CollectorEvent(CollectorEvent.Type.REGISTERED, type));
        logger.info("Registered metrics collector: " + type);
    }
    
    /**
     * Unregister a metrics collector
     * @param collectorType The type of collector to remove
     * @return true if collector was found and removed
     */
    public boolean unregisterCollector(String collectorType) {
        IServerMetricsCollector collector = collectors.remove(collectorType);
        if (collector != null) {
            // The cached validation result is dropped so that a collector later registered under
            // the same type is validated afresh.
            accessValidationCache.remove(collectorType);
            collector.shutdown();
            notifyListeners(new CollectorEvent(CollectorEvent.Type.UNREGISTERED, collectorType));
            return true;
        }
        return false;
    }
    
    /**
     * Get a specific metrics collector by type
     */
    public IServerMetricsCollector getCollector(String collectorType) {
        return collectors.get(collectorType);
    }
    
    /**
     * Get all registered collectors
     */
    public Collection<IServerMetricsCollector> getAllCollectors() {
        // This is a read-only live view, not a snapshot. Later registrations and removals show
        // through it.
        return Collections.unmodifiableCollection(collectors.values());
    }
    
    /**
     * Collect metrics from all registered collectors
     * @param serverIds List of server identifiers to collect metrics for
     * @return Combined metrics from all collectors: collectorType -> serverId -> metricName -> value
     */
    public Map<String, Map<String, Map<String, Double>>> collectAllMetrics(List<String> serverIds) {
        Map<String, Map<String, Map<String, Double>>> allMetrics = new HashMap<>();
        
        // Iteration is weakly consistent. A collector registered or removed during the loop may or
        // may not be visited.
        for (Map.Entry<String, IServerMetricsCollector> entry : collectors.entrySet()) {
            String collectorType = entry.getKey();
            IServerMetricsCollector collector = entry.getValue();
            
            try {
                // Validate access before collecting
                boolean hasAccess = accessValidationCache.computeIfAbsent(collectorType, 
                    k -> {
                        boolean valid = collector.validateAccess();
                        logger.fine("Access validation for " + k + ": " + valid);
                        return valid;
                    });
                
                if (hasAccess) {
                    Map<String, Map<String, Double>> metrics = collector.collectMetrics(serverIds);
                    allMetrics.put(collectorType, metrics);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error collecting metrics from " + collectorType, e);
                notifyListeners(new CollectorEvent(CollectorEvent.Type.ERROR, collectorType, e.getMessage()));
            }
        }
        
        return allMetrics;
    }
    
    /**
     * Initialize all registered collectors with configuration
     * @param configurations Map of collectorType -> configuration
     */
    public void initializeCollectors(Map<String, Map<String, Object>> configurations) {
        for (Map.Entry<String, IServerMetricsCollector> entry : collectors.entrySet()) {
            String collectorType = entry.getKey();
            IServerMetricsCollector collector = entry.getValue();
            // Collectors with no entry in the configurations map are left uninitialized without
            // any error. The map itself must not be null.
            Map<String, Object> config = configurations.get(collectorType);
            
            if (config != null) {
                try {
                    collector.initialize(config);
                    logger.info("Initialized collector: " + collectorType);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error initializing collector " + collectorType, e);
                    notifyListeners(new CollectorEvent(CollectorEvent.Type.ERROR, collectorType, "Initialization failed: " + e.getMessage()));
                }
            }
        }
        
        // This is set even when some collectors failed to initialize. Those failures surface only
        // as ERROR events.
        initialized = true;
        // The event carries "all" as its collector type rather than a real type.
        notifyListeners(new CollectorEvent(CollectorEvent.Type.INITIALIZED, "all"));
        logger.info("All collectors initialized");
    }
    
    /**
     * Shutdown all collectors and clear resources
     */
    public void shutdown() {
        for (IServerMetricsCollector collector : collectors.values()) {
            try {
                collector.shutdown();
                logger.info("Shut down collector: " + collector.getCollectorType());
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error shutting down collector " + collector.getCollectorType(), e);
            }
        }
        
        // The map is cleared only after every collector has been asked to shut down. Listeners are
        // kept, and no UNREGISTERED events are sent.
        collectors.clear();
        accessValidationCache.clear();
        initialized = false;
        logger.info("ServerAnalysisManager shut down");
    }
    
    /**
     * Add a listener for metrics collection events
     */
    public void addListener(ServerMetricsListener listener) {
        if (listener != null) {
            // Null is ignored. Adding the same listener twice makes it receive every event twice.
            listeners.add(listener);
        }
    }
    
    /**
     * Remove a listener
     */
    public void removeListener(ServerMetricsListener listener) {
        listeners.remove(listener);
    }
    
    private void notifyListeners(CollectorEvent event) {
        // CopyOnWriteArrayList iterates over a snapshot, so a listener may add or remove listeners
        // from inside its callback.
        for (ServerMetricsListener listener : listeners) {
            try {
                listener.onCollectorEvent(event);
            } catch (Exception e) {
                logger.log(Level.FINE, "Error notifying listener", e);
            }
        }
    }
    
    /**
     * Check if the manager has been initialized
     */
    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Listener interface for metrics collector events
     */
    public interface ServerMetricsListener {
        void onCollectorEvent(CollectorEvent event);
    }
    
    /**
     * Events that can occur during collector lifecycle
     */
    public static class CollectorEvent {
        public enum Type {
            REGISTERED,
            UNREGISTERED,
            INITIALIZED,
            ERROR
        }
        
        private final Type type;
        private final String collectorType;
        private final String message;
        
        public CollectorEvent(Type type, String collectorType) {
            this(type, collectorType, null);
        }
        
        public CollectorEvent(Type type, String collectorType, String message) {
            this.type = type;
            this.collectorType = collectorType;
            this.message = message;
        }
        
        public Type getType() { return type; }
        public String getCollectorType() { return collectorType; }
        public String getMessage() { return message; }
    }
}

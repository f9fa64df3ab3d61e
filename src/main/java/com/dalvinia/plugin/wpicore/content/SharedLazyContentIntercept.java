/*
 * Lets several callers share one callback from a wrapped lazy content intercept. The first
 * successful createCallback asks the wrapped intercept for a single underlying callback and hands
 * it a SharedLazyContentInterceptor that relays cancel to every registered caller interceptor.
 * Each caller gets its own wrapper callback. Whichever wrapper first reports found or not-found,
 * or is disposed, takes the underlying callback with an atomic getAndSet(null), so that callback
 * is forwarded to once and then disposed. Later calls on any wrapper see null and leave it alone.
 * After it is consumed it is not recreated, because _initialized stays true.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpTransaction;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared lazy content intercept
 */
class SharedLazyContentIntercept implements LazyContentIntercept {

    /**
     * Constructor
     * @param single_intercept
     */
    SharedLazyContentIntercept(LazyContentIntercept single_intercept) {
        // Rejects a null intercept here, so a missing delegate fails at construction and not at
        // the first createCallback.
        if (single_intercept == null)
            throw new NullPointerException();
        _intercept = single_intercept;
    }

    /*
     * @see com.dalvinia.plugin.wpicore.content.LazyContentIntercept#createCallback(com.dalvinia.plugin.wpicore.content.LazyContentInterceptor)
     */
    @Override
    public LazyContentInterceptCallback createCallback(final LazyContentInterceptor interceptor) {
        // Stays null when the wrapped intercept declines to create a callback. The caller then
        // gets null and its interceptor is never registered.
        LazyContentInterceptCallback callback = null;
        if (initCallback()) {
            // Registers the caller so that a shared cancel reaches it.
            _interceptor.register(interceptor);
            callback = new LazyContentInterceptCallback() {

                @Override
                public void dispose() {
                    // getAndSet hands the underlying callback to exactly one thread or wrapper, so
                    // it is disposed at most once.
                    LazyContentInterceptCallback callback = _callback.getAndSet(null);
                    if (callback != null)
                        callback.dispose();

                    // Deregisters first so this caller is not cancelled by the next step. The
                    // shared cancel that follows still cancels every other registered caller and
                    // empties the list.
                    _interceptor.deregister(interceptor);
                    _interceptor.cancel();
                }

                @Override
                public void contentNotFound() {
                    LazyContentInterceptCallback callback = _callback.getAndSet(null);
                    if (callback != null) {
                        // The result is forwarded first and the callback is disposed afterwards.
                        // Since the slot is already null, other wrappers' results are dropped.
                        callback.contentNotFound();
                        callback.dispose();
                    }
                }

                @Override
                public void contentFound(HttpTransaction txn) {
                    LazyContentInterceptCallback callback = _callback.getAndSet(null);
                    if (callback != null) {
                        callback.contentFound(txn);
                        callback.dispose();
                    }
                }
            };
        }
        return callback;
    }

    /**
     * Disposes the shared callback and cancels all registered interceptors
     */
    public void dispose() {
        // Same take-and-dispose as the wrappers, followed by cancelling every registered caller.
        LazyContentInterceptCallback callback = _callback.getAndSet(null);
        if (callback != null)
            callback.dispose();
        _interceptor.cancel();
    }

    /**
     * Initialize the callback
     */
    private synchronized boolean initCallback() {
        // Synchronized, so concurrent first calls create only one underlying callback.
        if (!_initialized) {
            LazyContentInterceptCallback callback = _intercept.createCallback(_interceptor);
            // _initialized stays false, so the next createCallback tries the wrapped intercept
            // again.
            if (callback == null)
                return false;
            _callback.set(callback);
            _initialized = true;
        }
        return _initialized;
    }

    /**
     * Guarded by the initCallback lock. It is set only after a non-null callback is stored.
     */
    private boolean _initialized = false;
    final AtomicReference<LazyContentInterceptCallback> _callback = new AtomicReference<>();
    final SharedLazyContentInterceptor _interceptor = new SharedLazyContentInterceptor();
    private final LazyContentIntercept _intercept;
}

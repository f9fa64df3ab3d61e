/*
 * Keeps a list of caller interceptors and lets one cancel reach them all. cancel invokes each
 * registered interceptor's cancel and removes it, so the list is empty afterwards and a second
 * cancel does nothing. register and deregister can run on other threads because the list is a
 * synchronized collection.
 */
package com.dalvinia.plugin.wpicore.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Shared lazy content interceptor
 */
class SharedLazyContentInterceptor implements LazyContentInterceptor {

    /*
     * @see com.dalvinia.plugin.wpicore.content.LazyContentInterceptor#cancel()
     */
    @Override
    public void cancel() {
        // Iterating a Collections.synchronizedCollection requires manual locking on the collection
        // itself. Without it, a concurrent register could break the iteration.
        synchronized (_interceptors) {
            Iterator<LazyContentInterceptor> i = _interceptors.iterator();
            while (i.hasNext()) {
                LazyContentInterceptor interceptor = i.next();
                interceptor.cancel();
                i.remove();
            }
        }
    }

    /**
     * Registers <code>interceptor</code>.  All registered interceptors are
     * signalled on cancel
     * @param interceptor
     */
    public void register(LazyContentInterceptor interceptor) {
        if (interceptor == null)
            throw new NullPointerException();
        // Duplicates are kept, so an interceptor registered twice is cancelled twice.
        _interceptors.add(interceptor);
    }

    /**
     * Removes <code>interceptor</code>.
     * @param interceptor
     */
    public void deregister(LazyContentInterceptor interceptor) {
        // Removes one occurrence. An unknown interceptor is ignored.
        _interceptors.remove(interceptor);
    }

    /**
     * Starts with capacity 5 and grows as needed.
     */
    private final Collection<LazyContentInterceptor> _interceptors = Collections.synchronizedCollection(new ArrayList<LazyContentInterceptor>(5));
}

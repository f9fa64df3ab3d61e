package com.dalvinia.plugin.wpicore.content;

/**
 * A null callback stops the interceptor from being activated.
 */
public interface LazyContentIntercept {
	/**
	 * Called when a lazy interceptor is instantiated
	 * @param interceptor
	 * @return an interceptor call back that should be disposed if contentFound is called
	 */
	LazyContentInterceptCallback createCallback(LazyContentInterceptor interceptor);
}

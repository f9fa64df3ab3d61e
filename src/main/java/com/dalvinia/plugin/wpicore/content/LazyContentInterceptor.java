package com.dalvinia.plugin.wpicore.content;

/**
 * An interceptor that monitors for content arrives and fires an event when the content arrives
 *
 */
public interface LazyContentInterceptor {
	/**
	 * Once cancel runs, the instance interceptor calls no further callback methods.
	 */
	void cancel();
}

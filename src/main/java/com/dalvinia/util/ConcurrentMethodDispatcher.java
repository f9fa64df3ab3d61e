/*
 * Changes MethodDispatcher so that many threads can use it. Targets are kept in a copy-on-write
 * list, and a target that throws is logged. The other targets are still called.
 */
package com.dalvinia.util;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

import com.webperfcenter.util.Debug;

/**
 * A {@link MethodDispatcher} for listeners called from several threads: targets may be added and
 * removed while a call is being dispatched, and a target that throws is logged without keeping the
 * call from the other targets.
 */
public class ConcurrentMethodDispatcher extends MethodDispatcher {
	public ConcurrentMethodDispatcher(Class<?> listener_interface) {
		// Copy-on-write targets let addTarget and removeTarget run during a dispatch without
		// disturbing the array being walked.
		super(listener_interface, new CopyOnWriteArrayList<Object>());
	}

	@Override
	protected Object targetFailed(Object target, Method method, Throwable cause) {
		Debug.log.out("ConcurrentMethodDispatcher - " + method.getName() + " failed in " + target, cause);
		// The failed target's result counts as null. A later target replaces it; if the failed
		// target was last, a primitive return gets its default.
		return null;
	}
}

/*
 * Creates a proxy for a listener interface and forwards each call to every registered target.
 * Calls on the proxy go through dispatch, which walks a snapshot of the targets. Subclasses can
 * change how a target is invoked and what happens when one throws.
 */
package com.dalvinia.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Dispatches each call of a listener interface to all of its targets. {@link #getImplementation}
 * gives the object that implements the interface; a call on it is made on every target, in the
 * order they were added. A non-void method returns the last target's result, or the type's default
 * (null, false, 0) when there is no target. An exception thrown by a target is thrown on to the
 * caller, and the later targets are not called.
 */
public class MethodDispatcher implements ListenerManager<Object> {
	private final Class<?> _interface;
	private final List<Object> _targets;
	private final Object _implementation;

	public MethodDispatcher(Class<?> listener_interface) {
		this(listener_interface, new ArrayList<Object>());
	}

	MethodDispatcher(Class<?> listener_interface, List<Object> targets) {
		// Proxy needs an interface, so anything else is refused at once.
		if (!listener_interface.isInterface())
			throw new IllegalArgumentException(listener_interface + " is not an interface");
		_interface = listener_interface;
		_targets = targets;
		// One proxy is made per dispatcher. The handler forwards every call, including equals,
		// hashCode and toString, to dispatch.
		_implementation = Proxy.newProxyInstance(listener_interface.getClassLoader(),
				new Class<?>[] { listener_interface }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						return dispatch(proxy, method, args);
					}
				});
	}

	/**
	 * @return the object implementing the dispatcher's interface, which calls every target.
	 */
	public static Object getImplementation(MethodDispatcher dispatcher) {
		return dispatcher._implementation;
	}

	/**
	 * Adds a target, which must implement the dispatcher's interface. A target is held once.
	 */
	public void addTarget(Object target) {
		// Checked before taking the lock, so a wrong target never enters the list.
		if (!_interface.isInstance(target))
			throw new IllegalArgumentException(target + " does not implement " + _interface.getName());
		synchronized (_targets) {
			// contains uses equals, so a target equal to one already held is not added again.
			if (!_targets.contains(target))
				_targets.add(target);
		}
	}

	public void removeTarget(Object target) {
		synchronized (_targets) {
			_targets.remove(target);
		}
	}

	@Override
	public void addListener(Object listener) {
		addTarget(listener);
	}

	@Override
	public void removeListener(Object listener) {
		removeTarget(listener);
	}

	protected Object[] getTargets() {
		synchronized (_targets) {
			// A snapshot array, so targets added or removed during a dispatch don't change the
			// walk in progress.
			return _targets.toArray();
		}
	}

	private Object dispatch(Object proxy, Method method, Object[] args) throws Throwable {
		// Object methods on the proxy are answered here, not by targets: equality and hash by
		// identity, and a fixed description for toString.
		if (method.getDeclaringClass() == Object.class) {
			switch (method.getName()) {
			case "equals": return Boolean.valueOf(proxy == args[0]);
			case "hashCode": return Integer.valueOf(System.identityHashCode(proxy));
			default: return "MethodDispatcher(" + _interface.getName() + ")";
			}
		}
		Object result = null;
		for (Object target : getTargets()) {
			try {
				// Each target's result replaces the one before, so the last target's result wins.
				result = invokeTarget(target, method, args);
			} catch (InvocationTargetException e) {
				// The base targetFailed throws the cause again, which ends the loop and passes the
				// target's own exception to the caller.
				result = targetFailed(target, method, e.getCause());
			}
		}
		// A proxy can't return null for a primitive type, so no targets, or a null last result,
		// becomes the type's zero value.
		if (result == null && method.getReturnType().isPrimitive())
			return defaultValue(method.getReturnType());
		return result;
	}

	protected Object invokeTarget(Object target, Method method, Object[] args) throws InvocationTargetException {
		try {
			// Makes calls work even when the interface or its method isn't public.
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (IllegalAccessException e) {
			// Not a checked exception of the listener interface, so it is wrapped as unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Called when a target throws.
	 * @return the result to use for that target.
	 */
	protected Object targetFailed(Object target, Method method, Throwable cause) throws Throwable {
		throw cause;
	}

	/**
	 * int, the one primitive type not tested above, falls through to the last line; void returns
	 * null, which a proxy accepts.
	 */
	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == void.class)
			return null;
		if (type == char.class)
			return Character.valueOf((char) 0);
		if (type == long.class)
			return Long.valueOf(0);
		if (type == float.class)
			return Float.valueOf(0);
		if (type == double.class)
			return Double.valueOf(0);
		if (type == byte.class)
			return Byte.valueOf((byte) 0);
		if (type == short.class)
			return Short.valueOf((short) 0);
		return Integer.valueOf(0);
	}
}

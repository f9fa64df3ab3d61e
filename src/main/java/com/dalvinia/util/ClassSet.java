/*
 * Holds classes and tests whether an object, or any throwable in a cause chain, is an instance of
 * one of them. The set may be read and changed from several threads.
 */
package com.dalvinia.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A set of classes of T, asked whether an object is an instance of any of them.
 */
public class ClassSet<T> {
	/**
	 * A copy-on-write set, so add may run while another thread iterates in isInstanceOfAny; a
	 * class added twice is held once.
	 */
	private final Set<Class<? extends T>> _classes = new CopyOnWriteArraySet<Class<? extends T>>();

	/**
	 * @return a set holding just the class.
	 */
	public static <T> ClassSet<T> just(Class<T> type) {
		ClassSet<T> result = new ClassSet<T>();
		result.add(type);
		return result;
	}

	public void add(Class<? extends T> type) {
		_classes.add(type);
	}

	/**
	 * @return whether the object is an instance of one of the classes; false for null.
	 */
	public boolean isInstanceOfAny(Object o) {
		for (Class<? extends T> type : _classes) {
			if (type.isInstance(o))
				return true;
		}
		return false;
	}

	/**
	 * @return whether the throwable, or one of its causes, is an instance of one of the classes.
	 */
	public boolean isAnyCauseOf(Throwable t) {
		for (Throwable cause = t; cause != null; cause = cause.getCause()) {
			if (isInstanceOfAny(cause))
				return true;
			// A throwable that is its own cause would loop forever, so the walk stops there.
			if (cause.getCause() == cause)
				break;
		}
		return false;
	}
}

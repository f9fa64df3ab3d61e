/*
 * Static factories that build Modification objects and apply them: constant, sequential merge and
 * list append, plus singleton, which adapts a listener of modifications into a listener of plain
 * values. The class has no instances.
 */
package com.dalvinia.util.modification_listeners;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes and applies {@link Modification}s.
 */
public class Modifications {
	private Modifications() {
	}

	/**
	 * @return the change that gives the value, whatever the value was.
	 */
	public static <T> Modification<T> constant(final T value) {
		return new Modification<T>() {
			@Override
			public T modify(T ignored) {
				// The incoming value is ignored, so applying this to anything, null included,
				// returns the captured value.
				return value;
			}
		};
	}

	/**
	 * @return the value changed by the modification.
	 */
	public static <T> T modify(Modification<T> modification, T value) {
		return modification.modify(value);
	}

	/**
	 * @return the change that applies the first change, then the second to its result.
	 */
	public static <T> Modification<T> merge(final Modification<T> first, final Modification<T> second) {
		return new Modification<T>() {
			@Override
			public T modify(T value) {
				// Order matters: first runs on the input and second on its output, so merging
				// "append A" then "append B" adds A before B.
				return second.modify(first.modify(value));
			}
		};
	}

	/**
	 * @return the change that gives a new list: the list followed by the items.
	 */
	public static <T> Modification<List<T>> append(final List<? extends T> items) {
		return new Modification<List<T>>() {
			@Override
			public List<T> modify(List<T> list) {
				// The input list is copied, so it is never changed; appending [3] to [1, 2]
				// returns a new [1, 2, 3].
				List<T> result = new ArrayList<T>(list);
				result.addAll(items);
				return result;
			}
		};
	}

	/**
	 * @return a listener of values that tells the listener of changes of each value as the change
	 *         that sets it.
	 */
	public static <T> ChangeListener<T> singleton(final ChangeListener<Modification<T>> listener) {
		return new ChangeListener<T>() {
			@Override
			public void changed(T value) {
				// Each plain value is sent on as a constant modification, so the receiver replaces
				// its value rather than merging.
				listener.changed(constant(value));
			}
		};
	}
}

/*
 * Wraps a caller's collection so that every add goes through here and each listener is told of the
 * new element. Elements are read through a read-only view.
 */
package com.dalvinia.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A collection that tells its listeners of each element added to it.
 */
public class ManagedCollection<T> implements ListenerManager<CollectionListener<T>> {
	private final Collection<T> _elements;
	/**
	 * A copy-on-write list, so a listener may add or remove listeners while being notified.
	 */
	private final List<CollectionListener<T>> _listeners = new CopyOnWriteArrayList<CollectionListener<T>>();

	/**
	 * @param elements the collection that holds the elements; a synchronized one when elements are
	 *        added from several threads.
	 */
	public ManagedCollection(Collection<T> elements) {
		_elements = elements;
	}

	public void add(T element) {
		// The element is stored before any listener runs, so listeners already see it in
		// getElements. If a listener throws, the element stays added and later listeners are not
		// told.
		_elements.add(element);
		for (CollectionListener<T> listener : _listeners)
			listener.elementAdded(element);
	}

	/**
	 * @return the elements, as a view that can't be changed.
	 */
	public Collection<T> getElements() {
		// A live view: later additions show in it, but it can't be changed.
		return Collections.unmodifiableCollection(_elements);
	}

	@Override
	public void addListener(CollectionListener<T> listener) {
		_listeners.add(listener);
	}

	@Override
	public void removeListener(CollectionListener<T> listener) {
		_listeners.remove(listener);
	}
}

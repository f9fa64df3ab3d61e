// Stand-in for the observable list of Apache Commons (org.apache.commons.collections ListObserver/ObservableList, in no served release): only the members this plug-in calls.
package org.apache.commons.collections;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list that tells its observers of each change after making it. Changes and reads are
 * synchronized on the list, so a caller holding its monitor iterates a list no one changes.
 */
public class ObservableList<E> extends AbstractList<E> {

	public void addObserver(ListObserver observer) {
		_observers.addIfAbsent(observer);
	}

	public void removeObserver(ListObserver observer) {
		_observers.remove(observer);
	}

	@Override
	public synchronized E get(int index) {
		return _elements.get(index);
	}

	@Override
	public synchronized int size() {
		return _elements.size();
	}

	@Override
	public void add(int index, E element) {
		synchronized (this) {
			try {
				_elements.add(index, element);
			}
			catch (IndexOutOfBoundsException e) {
				fireError(e, index);
				throw e;
			}
			modCount++;
		}
		for (ListObserver observer : _observers) {
			observer.elementsAdded(this, index, 1);
		}
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> elements) {
		synchronized (this) {
			if (!_elements.addAll(index, elements)) {
				return false;
			}
			modCount++;
		}
		for (ListObserver observer : _observers) {
			observer.elementsAdded(this, index, elements.size());
		}
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends E> elements) {
		return addAll(size(), elements);
	}

	@Override
	public E set(int index, E element) {
		E old;
		synchronized (this) {
			old = _elements.set(index, element);
		}
		for (ListObserver observer : _observers) {
			observer.elementReplaced(this, index);
		}
		return old;
	}

	@Override
	public E remove(int index) {
		E old;
		synchronized (this) {
			try {
				old = _elements.remove(index);
			}
			catch (IndexOutOfBoundsException e) {
				fireError(e, index);
				throw e;
			}
			modCount++;
		}
		for (ListObserver observer : _observers) {
			observer.elementRemoved(this, old, index);
		}
		return old;
	}

	@Override
	public boolean remove(Object element) {
		int index;
		synchronized (this) {
			index = _elements.indexOf(element);
		}
		if (index < 0) {
			return false;
		}
		remove(index);
		return true;
	}

	@Override
	public boolean removeAll(Collection<?> elements) {
		List<E> removed = new ArrayList<E>();
		synchronized (this) {
			for (E element : _elements) {
				if (elements.contains(element)) {
					removed.add(element);
				}
			}
			if (removed.isEmpty()) {
				return false;
			}
			_elements.removeAll(removed);
			modCount++;
		}
		for (ListObserver observer : _observers) {
			observer.elementsRemoved(this, removed);
		}
		return true;
	}

	@Override
	public boolean retainAll(Collection<?> elements) {
		List<E> retained = new ArrayList<E>();
		synchronized (this) {
			for (E element : _elements) {
				if (elements.contains(element)) {
					retained.add(element);
				}
			}
			if (retained.size() == _elements.size()) {
				return false;
			}
			_elements.retainAll(retained);
			modCount++;
		}
		for (ListObserver observer : _observers) {
			observer.elementsRetained(this, retained);
		}
		return true;
	}

	@Override
	public void clear() {
		synchronized (this) {
			_elements.clear();
			modCount++;
		}
		for (ListObserver observer : _observers) {
			observer.elementsRemoved(this);
		}
	}

	/**
	 * Tells the observers that the change at index failed.
	 */
	private void fireError(IndexOutOfBoundsException e, int index) {
		for (ListObserver observer : _observers) {
			observer.error(this, e.getMessage(), index);
		}
	}

	private final List<E> _elements = new ArrayList<E>();
	private final CopyOnWriteArrayList<ListObserver> _observers = new CopyOnWriteArrayList<ListObserver>();
}

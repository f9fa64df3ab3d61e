/*
 * An ordered list of one kind of actor. Reads and iteration go through copies, while adding and
 * removing change the backing list directly.
 */
package com.dalvinia.net.http.actors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The actors of one kind attached to a transaction, in the order they run.
 */
public class ActorList<A extends Actor> implements Iterable<A>, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public int size() {
		return _actors.size();
	}

	public boolean isEmpty() {
		return _actors.isEmpty();
	}

	public void clear() {
		_actors.clear();
	}

	public A get(int index) {
		return _actors.get(index);
	}

	public void addActor(A actor) {
		_actors.add(actor);
	}

	public A removeActor(int index) {
		return _actors.remove(index);
	}

	/** Removes this very actor (by identity); false when the list doesn't hold it. */
	public boolean removeActor(A actor) {
		// Stops at the first match, so an actor added twice needs two calls to be gone.
		for (int i = 0; i < _actors.size(); i++)
			if (_actors.get(i) == actor) {
				_actors.remove(i);
				return true;
			}
		return false;
	}

	public List<A> getActors() {
		return new ArrayList<A>(_actors);
	}

	@Override
	public Iterator<A> iterator() {
		// Iterates a copy, so the list may change during a loop without a
		// ConcurrentModificationException. The loop sees the actors as they were when it began.
		return getActors().iterator();
	}

	private final ArrayList<A> _actors = new ArrayList<A>();
}

/*
 * Wraps any object as a leaf of the composite tree: it reports no children, rejects every attempt
 * to add or remove one, and ignores listener registration. Its text form is the wrapped object's,
 * or the text null when nothing is wrapped.
 */
package com.webperfcenter.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Lets an object that is not a composite (a transaction) stand in a composite tree as a leaf.
 */
public class CompositeWrapper implements iComposite, Serializable {

	private static final long serialVersionUID = 1L;

	public CompositeWrapper(Object wrapped) {
		_wrapped = wrapped;
	}

	public Object getWrappedObject() {
		return _wrapped;
	}

	@Override
	public int getCompositeSize() {
		// Size 0 agrees with the empty enumeration and with indexOf returning -1, so tree walkers
		// such as CompositeTools and RecursiveCompositeListener stop here.
		return 0;
	}

	@Override
	public iComposite childAt(int index) {
		// Every index is out of range for a leaf, 0 included.
		throw new IndexOutOfBoundsException("a wrapped element has no children: " + index);
	}

	@Override
	public Enumeration<? extends iComposite> getChildren() {
		return Collections.emptyEnumeration();
	}

	@Override
	public int indexOf(iComposite child) {
		return -1;
	}

	@Override
	public void add(iComposite child) {
		throw new UnsupportedOperationException("a wrapped element holds no children");
	}

	@Override
	public void add(iComposite child, int index) {
		throw new UnsupportedOperationException("a wrapped element holds no children");
	}

	@Override
	public void remove(iComposite child) {
		throw new UnsupportedOperationException("a wrapped element holds no children");
	}

	/** A leaf never changes its children, so it keeps no listeners. */
	@Override
	public void addCompositeListener(iCompositeListener listener) {
	}

	@Override
	public void removeCompositeListener(iCompositeListener listener) {
	}

	@Override
	public String toString() {
		return String.valueOf(_wrapped);
	}

	private final Object _wrapped;
}

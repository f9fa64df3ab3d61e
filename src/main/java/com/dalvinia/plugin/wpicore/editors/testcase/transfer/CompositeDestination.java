/*
 * Inserts an array of elements into a filtered container, either appended at its end or placed
 * just before or after a marker element, and can later remove them again. storeElements works out
 * the start position from the container's current element list, records the array, and inserts
 * each element at consecutive indices. rollback unstores the recorded elements and clears the
 * record, so calls must alternate: store, then rollback, then store again.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;
import com.webperfcenter.model.iFilteredComposite;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * A simple destination which stores elements into a container, either at the end or
 * before/after a marker element. Elements can only be stored once until rolled back.
 * 
 */
class CompositeDestination implements ElementDestination {

	protected final iFilteredComposite _container;
	private final iComposite _marker;
	protected final boolean _after_marker;
	private int _index;
	private iComposite[] _stored;
	private final Class<?> _child_type;
	public CompositeDestination(iFilteredComposite container, 
								Class<?> childtype,
								iComposite marker,
								boolean aftermarker) {
		_container = container;
		_child_type = childtype;
		_marker = marker;
		_after_marker = aftermarker;
	}
	
	public CompositeDestination(iFilteredComposite container, 
							    Class<?> childtype) {
					this(container,childtype,null,false);
				}
	
	/**
	 * The position is looked up afresh on each store; e.g. a marker at index 2 gives 3 when
	 * placing after it and 2 when placing before; with no marker the list size is used, so
	 * elements are appended.
	 */
	protected int getStartingIndex() {
		List<? extends iComposite> elements = _container.getAllElements(false);
		int index;
		if(_marker!=null) {
			index = elements.indexOf(_marker);
			if(index<0) {
				throw new NoSuchElementException("container does not container marker");
			} else {
				if(_after_marker) {
					index++;
				}
			}
		} else {
			index = elements.size();
		}
		return index;
	}
	
	public void storeElements(iComposite[] txns) {
		// A second store without an intervening rollback fails with IllegalStateException.
		if(_stored!=null) {
			throw new IllegalStateException();
		}
		int storeIndex = _index = getStartingIndex();
		_stored = txns;
		// Consecutive indices keep the array's order; e.g. a start of 3 puts three elements at 3,
		// 4 and 5.
		for(iComposite txn : txns) {
			_container.storeElement(storeIndex++, txn);
		}
	}
	public void rollback() {
		if(_stored == null) {
			throw new IllegalStateException();
		}
		// Elements are removed in reverse order of insertion.
		for(int t=_stored.length-1;t>=0;t--) {
			_container.unstoreElement(_stored[t]);
		}
		_stored = null;
	}
	
	
	
	public boolean isSequentialViewRecommended() {
		if(_marker!=null) {
			return true;
		}
		return false;
	}
	
	public iComposite[] getStoredElements() {
		return _stored;
	}

	@Override
	public Class<?> getChildType() {
		return _child_type;
	}
}

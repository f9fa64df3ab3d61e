package com.webperfcenter.model;

import java.util.List;

/**
 * A composite some of whose children may be hidden (for example transactions filtered out by
 * hostname).
 */
public interface iFilteredComposite extends iComposite {

	/**
	 * The children; with filter_hidden the hidden ones are left out, without it all are given
	 * (getChildren enumerates the visible ones only).
	 */
	List<? extends iComposite> getAllElements(boolean filter_hidden);

	/** Inserts the element at the index counted among all children, hidden ones included. */
	void storeElement(int index, iComposite element);

	/** Removes the element stored by storeElement. */
	void unstoreElement(iComposite element);
}

/*
 * Defines the tree operations shared by composites and wrapped leaves: indexed and enumerated
 * access to ordered children, adding at the end or at an index, removal, and listener registration
 * for CompositeEvent notices.
 */
package com.webperfcenter.model;

import java.util.Enumeration;

/**
 * An element of the testcase tree (testcase, page, wrapped transaction) that holds ordered
 * children and tells its listeners when they change.
 */
public interface iComposite {

	int getCompositeSize();

	iComposite childAt(int index);

	Enumeration<? extends iComposite> getChildren();

	int indexOf(iComposite child);

	void add(iComposite child);

	void add(iComposite child, int index);

	void remove(iComposite child);

	void addCompositeListener(iCompositeListener listener);

	void removeCompositeListener(iCompositeListener listener);
}

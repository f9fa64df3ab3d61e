/*
 * Counts the descendants of a composite down to a depth limit by recursing over each child's
 * enumeration.
 */
package com.webperfcenter.model;

import java.util.Enumeration;

public class CompositeTools {

	/**
	 * The number of elements in the levels below the composite, down to depth levels (1 counts
	 * the children, 2 the children and grandchildren).
	 */
	public static int getChildCount(iComposite composite, int depth) {
		// Example: a testcase with 2 pages of 3 transactions each gives 2 at depth 1 and 8 at
		// depth 2, since each page counts 1 plus its 3.
		if (composite == null || depth <= 0)
			return 0;
		int count = 0;
		for (Enumeration<? extends iComposite> children = composite.getChildren(); children.hasMoreElements();) {
			count += 1 + getChildCount(children.nextElement(), depth - 1);
		}
		return count;
	}
}

/*
 * Reports the set of element classes the provider can return.
 */
package com.dalvinia.jface.viewers;

import com.dalvinia.util.ClassSet;

/**
 * A content provider that says which types of element it gives.
 */
public interface TypedContentProvider {
	ClassSet<?> getElementTypes();
}

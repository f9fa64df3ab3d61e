/*
 * Lets listeners subscribe to a content provider's tree changes and unsubscribe later.
 */
package com.dalvinia.jface.viewers;

/**
 * A tree content provider that tells listeners of the changes it makes to its tree.
 */
public interface TreeContentChangeProvider {
	void addTreeElementListener(TreeContentChangeListener listener);

	void removeTreeElementListener(TreeContentChangeListener listener);
}

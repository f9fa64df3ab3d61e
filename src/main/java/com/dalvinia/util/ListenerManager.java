/*
 * A generic add and remove listener contract, implemented by ManagedCollection and
 * MethodDispatcher.
 */
package com.dalvinia.util;

/**
 * Something that listeners of type L can be added to and removed from.
 */
public interface ListenerManager<L> {
	void addListener(L listener);

	void removeListener(L listener);
}

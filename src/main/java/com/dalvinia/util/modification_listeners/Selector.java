/*
 * Reads a part S out of a whole P and writes a part back; set may change the whole or return a new
 * one.
 */
package com.dalvinia.util.modification_listeners;

/**
 * Reads a part out of a whole, and puts a part into a whole.
 */
public interface Selector<P, S> {
	S get(P whole);

	/**
	 * @return the whole with the part set; the same whole changed, or a new one.
	 */
	P set(P whole, S part);
}

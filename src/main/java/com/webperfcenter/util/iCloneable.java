/*
 * Declares a deep copy operation, which an implementer may refuse by throwing
 * CloneNotSupportedException.
 */
package com.webperfcenter.util;

/**
 * Something that makes deep copies of itself.
 */
public interface iCloneable {
	Object deepClone() throws CloneNotSupportedException;
}

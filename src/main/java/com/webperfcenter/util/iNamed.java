/*
 * A single-method contract for types that report their name as a string.
 */
package com.webperfcenter.util;

/**
 * Something with a name.
 */
public interface iNamed {
	String getName();
}

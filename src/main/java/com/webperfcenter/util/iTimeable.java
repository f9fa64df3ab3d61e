package com.webperfcenter.util;

/**
 * Something that took a measured time.
 */
public interface iTimeable {
	/**
	 * @return the duration in milliseconds.
	 */
	long getDuration();
}

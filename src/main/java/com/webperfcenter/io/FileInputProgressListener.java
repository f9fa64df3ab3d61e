package com.webperfcenter.io;

/**
 * Follows the reading of a file.
 */
public interface FileInputProgressListener {
	/**
	 * @param amount_read bytes read by the last read.
	 * @param total_read bytes read so far.
	 * @param total_size size of the whole file.
	 */
	void bytesRead(int amount_read, int total_read, long total_size);
}

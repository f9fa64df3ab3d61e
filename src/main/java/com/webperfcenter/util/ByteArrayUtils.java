/*
 * Offers static helpers to search for a byte pattern inside a range of an array and to compare two
 * ranges byte by byte, plus a shared empty array. Out-of-range offsets throw
 * ArrayIndexOutOfBoundsException.
 */
package com.webperfcenter.util;

/**
 * Helpers for byte arrays.
 */
public class ByteArrayUtils {
	public static final byte[] EMPTY_DATA = new byte[0];

	private ByteArrayUtils() {
	}

	/**
	 * Searches the part of the content that starts at the offset and has the length.
	 * @return the index in the content where the pattern starts, or -1.
	 */
	public static int findSubarray(byte[] content, int offset, int length, byte[] pattern) {
		// The last start at which the pattern still fits: offset 2, length 5 and a 3-byte pattern
		// give 4, so starts 2, 3 and 4 are tried.
		int last = offset + length - pattern.length;
		for (int i = offset; i <= last; i++) {
			int j = 0;
			while (j < pattern.length && content[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	/**
	 * @return whether the two ranges hold the same bytes.
	 */
	public static boolean equals(byte[] a, int a_offset, int a_length, byte[] b, int b_offset, int b_length) {
		// Ranges of different lengths are never equal, even when one is a prefix of the other.
		if (a_length != b_length)
			return false;
		for (int i = 0; i < a_length; i++) {
			if (a[a_offset + i] != b[b_offset + i])
				return false;
		}
		return true;
	}
}

/*
 * Formats a slice of a byte array as lines of up to 16 bytes. Each line shows its position, the
 * bytes in hex split into two groups of 8, and the printable ASCII characters.
 */
package com.dalvinia.util;

/**
 * Shows bytes as a hex dump: lines of 16 bytes, each with its offset, the bytes in hex and the
 * printable characters.
 */
public class HexDump {
	private static final int BYTES_PER_LINE = 16;
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private HexDump() {
	}

	public static String dump(byte[] data, int offset, int length) {
		StringBuilder result = new StringBuilder(length * 4 + 16);
		// line counts from the start of the slice, so the printed positions are relative to
		// offset, not to the array. A length of zero gives an empty string.
		for (int line = 0; line < length; line += BYTES_PER_LINE) {
			String position = Integer.toHexString(line);
			// Left-pads the position with zeros to 8 hex digits.
			for (int pad = position.length(); pad < 8; pad++)
				result.append('0');
			result.append(position).append("  ");
			// Only the last line can hold fewer than 16 bytes.
			int count = Math.min(BYTES_PER_LINE, length - line);
			for (int i = 0; i < BYTES_PER_LINE; i++) {
				if (i < count) {
					int b = data[offset + line + i] & 0xff;
					result.append(HEX[b >> 4]).append(HEX[b & 0xf]).append(' ');
				} else {
					// Blank cells keep the character column lined up on a short last line.
					result.append("   ");
				}
				// An extra space after the eighth byte splits the hex into two halves.
				if (i == BYTES_PER_LINE / 2 - 1)
					result.append(' ');
			}
			result.append(' ');
			for (int i = 0; i < count; i++) {
				int b = data[offset + line + i] & 0xff;
				// Only 0x20 to 0x7e print as themselves; other bytes show as '.'.
				result.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
			}
			result.append('\n');
		}
		return result.toString();
	}
}

package com.dalvinia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A software version such as "5.2.1": numbers separated by dots, compared number by number; a
 * missing number counts as 0, so "5.2" equals "5.2.0".
 */
public class Version implements Serializable, Comparable<Version> {
	private static final long serialVersionUID = 1L;

	private final int[] _numbers;

	/**
	 * @throws IllegalArgumentException when the text is not numbers separated by dots.
	 */
	public Version(String text) {
		String[] parts = text.trim().split("\\.", -1);
		_numbers = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++)
				_numbers[i] = Integer.parseInt(parts[i]);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a version: \"" + text + "\"", e);
		}
	}

	private int number(int index) {
		return index < _numbers.length ? _numbers[index] : 0;
	}

	@Override
	public int compareTo(Version other) {
		int length = Math.max(_numbers.length, other._numbers.length);
		for (int i = 0; i < length; i++) {
			int cmp = Integer.compare(number(i), other.number(i));
			if (cmp != 0)
				return cmp;
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Version && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode() {
		int length = _numbers.length;
		while (length > 0 && _numbers[length - 1] == 0)
			length--;
		return Arrays.hashCode(Arrays.copyOf(_numbers, length));
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < _numbers.length; i++) {
			if (i > 0)
				text.append('.');
			text.append(_numbers[i]);
		}
		return text.toString();
	}
}

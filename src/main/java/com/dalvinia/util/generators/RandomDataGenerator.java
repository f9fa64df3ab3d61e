package com.dalvinia.util.generators;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Makes random letters or digits, of a width between a minimum and a maximum, between an optional
 * prefix and suffix.
 */
public class RandomDataGenerator extends DataGenerator {
	private static final long serialVersionUID = 1L;
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String DIGITS = "0123456789";

	public final boolean _alpha;
	public final int _width;
	public final int _max_width;
	public final String _prefix;
	public final String _suffix;

	/**
	 * @param alpha letters when true, digits when false.
	 * @param prefix put before each value; null for none.
	 * @param suffix put after each value; null for none.
	 */
	public RandomDataGenerator(boolean alpha, int width, int max_width, String prefix, String suffix) {
		_alpha = alpha;
		_width = width;
		_max_width = Math.max(width, max_width);
		_prefix = prefix;
		_suffix = suffix;
	}

	@Override
	public List<String> generate(int quantity, AtomicBoolean keep_going) {
		Random random = new SecureRandom();
		String characters = _alpha ? LETTERS : DIGITS;
		List<String> result = new ArrayList<String>(quantity);
		StringBuilder value = new StringBuilder(_max_width);
		for (int i = 0; i < quantity && keep_going.get(); i++) {
			int width = _width + random.nextInt(_max_width - _width + 1);
			value.setLength(0);
			for (int c = 0; c < width; c++)
				value.append(characters.charAt(random.nextInt(characters.length())));
			result.add(affix(_prefix, value.toString(), _suffix));
		}
		return result;
	}
}

/*
 * Implements the text comparisons as enum constants, each overriding compare, and shares one
 * lookup of their descriptive text.
 */
package com.dalvinia.realbrowsers.model.conditions.comparison;

import com.webperfcenter.util.TextFactory;

import java.util.regex.Pattern;

/** The comparisons of two texts a condition can make. */
public enum BinaryComparisons implements BinaryComparison {
	/** The texts are the same. */
	EQUAL {
		@Override
		public boolean compare(String left, String right) {
			return left.equals(right);
		}
	},
	/** The left text holds the right one. */
	CONTAINS {
		@Override
		public boolean compare(String left, String right) {
			return left.contains(right);
		}
	},
	/** The right text is a regular expression found in the left one. */
	MATCHES_REGEX {
		@Override
		public boolean compare(String left, String right) {
			// find looks for the pattern anywhere in the left text, so the pattern b.d against
			// abcde gives true where a whole-text match would give false. The pattern is compiled
			// on every call, and an invalid one throws PatternSyntaxException.
			return Pattern.compile(right).matcher(left).find();
		}
	};

	@Override
	public String getTranslatableString(boolean inverted) {
		// Key example: CONTAINS, inverted, looks up BinaryComparisons.CONTAINS.inverted.
		return TextFactory.getText("BinaryComparisons." + name() + (inverted ? ".inverted" : ""));
	}
}

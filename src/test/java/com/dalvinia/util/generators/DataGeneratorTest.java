/*
 * Checks the data generators: padding and wrapping of sequences, one full pass when the quantity
 * is 0, width and suffix of random values, case modes of list values, and an early stop when the
 * running flag is false.
 */
package com.dalvinia.util.generators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class DataGeneratorTest {
	@Test
	void sequenceIsPaddedAndStartsOverAfterTheEnd() {
		// Counting from 8 to 12 in steps of 2 gives 8, 10 and 12, padded to two digits with the
		// prefix, and the fourth value starts over at id-08.
		List<String> values = new SequentialDataGenerator(true, 8, 12, 2, "id-", null).generate(4, new AtomicBoolean(true));
		assertEquals(Arrays.asList("id-08", "id-10", "id-12", "id-08"), values);
	}

	@Test
	void sequenceWithoutQuantityRunsOnceFromStartToEnd() {
		// the dataset fill dialog asks the sequence method with a quantity of 0
		List<String> values = new SequentialDataGenerator(false, 1, 7, 3, null, null).generate(0, new AtomicBoolean(true));
		assertEquals(Arrays.asList("1", "4", "7"), values);
	}

	@Test
	void randomValuesKeepTheirWidthAndAlphabet() {
		// Each value must be three to five digits followed by the suffix "x".
		List<String> values = new RandomDataGenerator(false, 3, 5, null, "x").generate(200, new AtomicBoolean(true));
		assertEquals(200, values.size());
		for (String value : values)
			assertTrue(value.matches("[0-9]{3,5}x"), value);
	}

	@Test
	void listValuesChangeCaseAndStopWhenAsked() {
		// Case mode 0 gives upper-case values.
		List<String> values = new ListDataGenerator(0, false, 3).generate(2, new AtomicBoolean(true));
		assertEquals(values.get(0).toUpperCase(), values.get(0));
		// When the flag is false, the generator returns no values at all, even with five
		// requested.
		assertEquals(0, new ListDataGenerator(0, true, 1).generate(5, new AtomicBoolean(false)).size());
		// Case mode 1 gives a value whose first letter is upper case and whose remaining letters
		// are lower case.
		String capitalized = new ListDataGenerator(1, false, 1).generate(1, new AtomicBoolean(true)).get(0);
		assertTrue(Character.isUpperCase(capitalized.charAt(0)) && capitalized.substring(1).equals(capitalized.substring(1).toLowerCase()));
	}
}

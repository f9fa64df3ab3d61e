package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

class ModificationsTest {
	@Test
	void mergedChangeAppliesTheFirstThenTheSecond() {
		Modification<String> upper = new Modification<String>() {
			@Override
			public String modify(String value) {
				return value.toUpperCase();
			}
		};
		Modification<String> exclaim = new Modification<String>() {
			@Override
			public String modify(String value) {
				return value + "!";
			}
		};
		assertEquals("AB!", Modifications.modify(Modifications.merge(upper, exclaim), "ab"));
		List<String> list = new ArrayList<String>(Arrays.asList("a"));
		assertEquals(Arrays.asList("a", "b"), Modifications.<String>append(Arrays.asList("b")).modify(list));
		assertEquals(Arrays.asList("a"), list);
	}

	@Test
	void singletonTurnsValuesIntoConstantChanges() {
		final List<String> seen = new ArrayList<String>();
		ChangeListener<String> values = Modifications.singleton(new ChangeListener<Modification<String>>() {
			@Override
			public void changed(Modification<String> change) {
				seen.add(change.modify("old"));
			}
		});
		values.changed("new");
		assertEquals(Arrays.asList("new"), seen);
	}
}

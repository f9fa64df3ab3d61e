package com.webperfcenter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ListResourceBundle;

import org.junit.jupiter.api.Test;

class TextFactoryTest {
	private static final TextFactory FACTORY = new TextFactory(new ListResourceBundle() {
		@Override
		protected Object[][] getContents() {
			return new Object[][] { { "Delete_X", "Delete {0}?" } };
		}
	});

	@Test
	void bundleMessageIsFormattedWithItsArguments() {
		assertEquals("Delete cart?", FACTORY.text("Delete_X", "cart"));
		assertEquals("Delete cart?", FACTORY.getUnifiedBundle().getString("Delete_X").replace("{0}", "cart"));
	}

	@Test
	void keyWithoutEntryShowsTheKeyAndItsArguments() {
		assertEquals("Rename_X", FACTORY.text("Rename_X"));
		assertEquals("Rename_X cart 2", FACTORY.text("Rename_X", "cart", 2));
		assertFalse(FACTORY.getUnifiedBundle().containsKey("Rename_X"));
	}

	@Test
	void translatableTextIsTranslatedWithItsParameters() {
		assertEquals("Paste_into_X a", TextFactory.getTranslatableText("Paste_into_X", new String[0])
				.params(new String[] { "a" }).toString());
	}
}

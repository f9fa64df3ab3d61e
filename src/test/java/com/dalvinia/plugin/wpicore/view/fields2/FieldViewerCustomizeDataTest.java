/*
 * Saves Fields view choices with getXml(true) and parses the result with the XML constructor. It
 * compares the name, the field types, the filter-by-type flag and the structure, and also covers
 * the case of an empty type array.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.dalvinia.trainer.playback.fields.FieldType;

/**
 * The Fields view's own part of a saved customization (the field types shown and the structure)
 * read back the way FieldViewerCustomizations reads it.
 */
class FieldViewerCustomizeDataTest {

	@Test
	void savedFieldChoicesReadBack() {
		FieldViewerCustomizeData saved = new FieldViewerCustomizeData();
		// The name holds angle brackets, an ampersand and quotes, so the round trip also shows
		// that these characters survive being written into XML and read back.
		saved.setName("Hosts <all> & \"ports\"");
		saved.getFieldData().setTypes(new FieldType[] {FieldType.HostPort, FieldType.Header});
		saved.getFieldData().setFilterByType(false);
		saved.getFieldData().setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);

		// The XML constructor is the reading path, so handing it the written text tests the round
		// trip without using a file.
		FieldViewerCustomizeData read = new FieldViewerCustomizeData(saved.getXml(true));

		assertEquals(saved.getName(), read.getName());
		assertArrayEquals(new FieldType[] {FieldType.HostPort, FieldType.Header}, read.getFieldData().getTypes());
		assertFalse(read.getFieldData().isFilterByType());
		assertEquals(FieldViewerData.FieldStructure.HIERARCHICAL, read.getFieldData().getStructure());
	}

	@Test
	void choicesSavedWithoutTypesReadBack() {
		FieldViewerCustomizeData saved = new FieldViewerCustomizeData();
		// With an empty type array there are no types to write, yet the flag and the structure
		// must still be read back.
		saved.getFieldData().setTypes(new FieldType[0]);
		saved.getFieldData().setFilterByType(false);
		saved.getFieldData().setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);

		FieldViewerCustomizeData read = new FieldViewerCustomizeData(saved.getXml(true));

		// Only the flag and the structure are checked here; the read-back types are not compared.
		assertFalse(read.getFieldData().isFilterByType());
		assertEquals(FieldViewerData.FieldStructure.HIERARCHICAL, read.getFieldData().getStructure());
	}
}

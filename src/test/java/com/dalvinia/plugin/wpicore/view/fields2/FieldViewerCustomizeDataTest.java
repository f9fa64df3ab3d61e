package com.dalvinia.plugin.wpicore.view.fields2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn.SortDataType;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

/**
 * A field viewer customization saved the way FieldViewerCustomizations saves it (visible columns
 * only) and read back the way it reads it.
 */
class FieldViewerCustomizeDataTest {

	@Test
	void savedCustomizationReadsBack() {
		FieldViewerCustomizeData saved = new FieldViewerCustomizeData();
		saved.setName("Hosts <all> & \"ports\"");
		saved.getColumnData().setColumns(Arrays.asList(
				new XViewerColumn("name", "Name", 200, SWT.LEFT, true, SortDataType.String, false, "Field name"),
				new XViewerColumn("timestamp", "Modified", 100, SWT.LEFT, true, null, false, "Date"),
				new XViewerColumn("url", "URL", 400, SWT.LEFT, false, null, false, "URL")));
		saved.getColumnData().getXColumn("timestamp").setSortForward(false);
		saved.getSortingData().addSortingName("timestamp");
		saved.getSortingData().addSortingName("name");
		saved.getFilterData().setFilterText("<Structure>FLAT</Structure>");
		saved.getColumnFilterData().setFilterText("name", "host|port");
		saved.getFieldData().setTypes(new FieldType[] {FieldType.HostPort, FieldType.Header});
		saved.getFieldData().setFilterByType(false);
		saved.getFieldData().setStructure(FieldViewerData.FieldStructure.HIERARCHICAL);

		FieldViewerCustomizeData read = new FieldViewerCustomizeData(saved.getXml(true));

		assertEquals(saved.getName(), read.getName());
		assertEquals(saved.getGuid(), read.getGuid());
		assertEquals(Arrays.asList("name", "timestamp"), Arrays.asList(read.getColumnData().getColumns().stream().map(XViewerColumn::getId).toArray()));
		assertNull(read.getColumnData().getXColumn("url"));
		assertEquals(100, read.getColumnData().getXColumn("timestamp").getWidth());
		assertFalse(read.getColumnData().getXColumn("timestamp").isSortForward());
		assertNull(read.getColumnData().getXColumn("timestamp").getSortDataType());
		assertEquals(SortDataType.String, read.getColumnData().getXColumn("name").getSortDataType());
		assertEquals(Arrays.asList("timestamp", "name"), read.getSortingData().getSortingIds());
		assertEquals("<Structure>FLAT</Structure>", read.getFilterData().getFilterText());
		assertEquals(Collections.singleton("name"), read.getColumnFilterData().getColIds());
		assertEquals("host|port", read.getColumnFilterData().getFilterText("name"));
		assertArrayEquals(new FieldType[] {FieldType.HostPort, FieldType.Header}, read.getFieldData().getTypes());
		assertFalse(read.getFieldData().isFilterByType());
		assertEquals(FieldViewerData.FieldStructure.HIERARCHICAL, read.getFieldData().getStructure());
	}
}

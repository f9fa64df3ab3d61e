/*
 * Covers DataSet from CSV import and export, through row and field edits and copy behaviour, to
 * handing rows out to users with ParameterProvider. Values are byte arrays indexed by field, then
 * row, then byte, as the constructors' literals show, and getValue(field, row) reads them back as
 * strings.
 */
package com.webperfcenter.param;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.dalvinia.datamodel.CsvStatsExporter;

class DataSetTest {

	@Test
	void csvIsImportedAndExportedAgain() throws Exception {
		Path file = Files.createTempFile("users", ".csv");
		// The header's space after the comma and the quotes around "alice" must both be dropped,
		// while "pw,2" keeps its comma because it is quoted.
		Files.write(file, "username, password\n\"alice\", pw1\nbob,\"pw,2\"\n".getBytes(StandardCharsets.UTF_8));
		DatasetImportConfiguration config = new DatasetImportConfiguration();
		config._filename = file.toString();
		config._name = "users";

		DataSet users = new Importer(config).parse(Integer.MAX_VALUE);

		assertArrayEquals(new String[] { "username", "password" }, users.getFieldNames());
		assertEquals(2, users.getNumberRows());
		assertEquals("alice", users.getValue(0, 0));
		assertEquals("pw,2", users.getValue(1, 1), "a separator inside quotes is part of the value");
		assertEquals(config, users.getImportConfig());

		StringWriter csv = new StringWriter();
		try (PrintWriter out = new PrintWriter(csv)) {
			new CsvStatsExporter(new DatasetExportProvider(users)).export(out);
		}
		// The exported header line has no space after the comma, unlike the imported file.
		assertEquals("username,password", csv.toString().split("\\R")[0]);
	}

	@Test
	void rowAndFieldEditsKeepTheColumnsAligned() {
		// The walk-through below: addRows(1, 1) inserts an empty row at index 1, so b becomes b0,
		// "", b1 and setValue puts b-new in that row. Removing row 0 and then field a leaves b as
		// b-new, b1 and c as "", "".
		DataSet set = new DataSet("ds", new String[] { "a", "b" }, new byte[][][] { { bytes("a0"), bytes("a1") }, { bytes("b0"), bytes("b1") } });
		set.addRows(1, 1);
		set.setValue(1, 1, bytes("b-new"));
		set.addField("c");
		set.removeRows(new int[] { 0 });
		set.removeField(0);

		assertEquals(2, set.getNumberRows());
		assertArrayEquals(new String[] { "b", "c" }, set.getFieldNames());
		assertEquals("b-new", set.getValue(0, 0));
		assertEquals("b1", set.getValue(0, 1));
		assertEquals("", set.getValue(1, 1));
		assertEquals("field1", set.getNextFieldName());
		// Fields of different lengths, one value against none, are refused.
		assertThrows(IllegalArgumentException.class, () -> set.setValues(new byte[][][] { { bytes("x") }, {} }));
	}

	@Test
	void fillingAFieldAddsTheRowsItNeeds() {
		DataSet set = new DataSet("ds", new String[] { "a" }, new byte[][][] { { bytes("old") } });
		byte[][][] before = set.getCopyOfValues();
		// Filling field 0 with three values grows the set from one row to three.
		set.setValues(0, List.of("x", "y", "z"));
		assertEquals(3, set.getNumberRows());
		assertEquals("z", set.getValue(0, 2));
		assertEquals("old", new String(before[0][0], StandardCharsets.UTF_8), "a copy does not follow later changes");
	}

	@Test
	void peekedValuesStayASnapshotThroughRowChanges() {
		DataSet set = new DataSet("ds", new String[] { "a" }, new byte[][][] { { bytes("r0"), bytes("r1") } });
		// The set's later edits must build new arrays rather than write into those peekValues
		// returned, since both this DataSet and the shallow clone below keep the old rows.
		DataSet pasted_over = new DataSet("undo", set.getFieldNames(), set.peekValues());
		byte[][][] filled_over = set.peekValues().clone();
		set.setValues(0, List.of("x"));
		set.addRows(1, 1);
		set.removeRows(new int[] { 2 });
		set.shuffleRows();

		assertEquals(2, pasted_over.getNumberRows());
		assertEquals("r1", pasted_over.getValue(0, 1));
		assertEquals("r0", new String(filled_over[0][0], StandardCharsets.UTF_8));
	}

	@Test
	void usersTakeRowsInTurnUntilTheDataRunsOut() throws Exception {
		DataSet set = new DataSet("ds", new String[] { "name" }, new byte[][][] { { bytes("r0"), bytes("r1") } });
		// Not reusable, so each of the two rows is handed out only once.
		set.setReusable(false);
		ParameterSetProvider rows = new ParameterSetProvider(List.of(set), false);
		// Both users draw rows from the one shared ParameterSetProvider.
		ParameterProvider first = new ParameterProvider(rows);
		ParameterProvider second = new ParameterProvider(rows);
		ParamID name = new ParamID("ds", "name");

		assertEquals("r0", first.getStringValue(name));
		assertEquals("r0", first.getStringValue(name), "a user keeps its row until it is released");
		assertEquals("r1", second.getStringValue(name));
		// Once released, r0 is used up, and with r1 held by the second user no row is left, so the
		// next read throws OutOfDataError.
		first.releaseRow("ds");
		assertThrows(OutOfDataError.class, () -> first.getValue(name));
		assertThrows(MissingParameterException.class, () -> second.peekValue(new ParamID("ds", "nope")));
	}

	@Test
	void aReusableDatasetStartsOver() throws Exception {
		DataSet set = new DataSet("ds", new String[] { "name" }, new byte[][][] { { bytes("r0") } });
		ParameterSetProvider rows = new ParameterSetProvider(List.of(set), false);
		ParamID name = new ParamID("ds", "name");
		// The first user takes the only row and never releases it, yet with reuse left at its
		// default a second user gets r0 again.
		new ParameterProvider(rows).getValue(name);
		assertEquals("r0", new ParameterProvider(rows).getStringValue(name));
	}

	private static byte[] bytes(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}
}

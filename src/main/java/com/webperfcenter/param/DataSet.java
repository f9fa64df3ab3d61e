/*
 * Holds a dataset's field names and its values, [field][row], with the lifespan and reuse settings
 * that decide how virtual users take rows. Changes that add, remove or reorder rows or fields
 * build new arrays and swap them in, so an array obtained from peekValues stays as it was. The
 * field list, the columns and the optional generator list are kept aligned by index. The
 * synchronized methods guard fields and values; the name and lifespan settings are plain fields.
 */
package com.webperfcenter.param;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;
import com.dalvinia.util.generators.DataGenerator;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.iNamed;

/**
 * A table of values for the virtual users: named fields (columns) and rows. Values are kept as
 * bytes, indexed [field][row]. The lifespan says how long a virtual user keeps a row; reusable
 * rows start over when all are used, sharable rows may be used by several users at once.
 */
public class DataSet implements iNamed, Serializable {

	private static final long serialVersionUID = 1L;

	/** A row is kept for one run of the testcase. */
	public static final int LIFESPAN_TESTCASE = 0;
	/** A row is kept by a virtual user for the whole test. */
	public static final int LIFESPAN_VIRTUAL_USER = 1;
	/** A row is used once, then the next is taken. */
	public static final int LIFESPAN_SINGLE_USE = 2;
	/** One row is used for the whole test by all users. */
	public static final int LIFESPAN_TEST = 3;

	/** The lifespans in the order a selector shows them. */
	private static final int[] LIFESPAN_IDS = { LIFESPAN_TESTCASE, LIFESPAN_VIRTUAL_USER, LIFESPAN_SINGLE_USE, LIFESPAN_TEST };
	/**
	 * Text keys, one for each entry of LIFESPAN_IDS at the same index.
	 */
	private static final String[] LIFESPAN_KEYS = { "DataSet.lifespan.testcase", "DataSet.lifespan.virtual_user", "DataSet.lifespan.single_use", "DataSet.lifespan.test" };

	public DataSet(String name, String[] fields, byte[][][] values) {
		_name = name;
		_fields = new ArrayList<String>(Arrays.asList(fields));
		// setValues checks that there is one column for each field just set.
		setValues(values);
	}

	/** A dataset of text values, [field][row]. */
	public DataSet(String name, String[] fields, String[][] values) {
		_name = name;
		// setContent sets the fields, converts the text to UTF-8 and checks that the columns match
		// the fields.
		setContent(fields, values);
	}

	/** A copy with its own values under a new name. */
	public static DataSet copy(DataSet source, String name) {
		// The values come from getCopyOfValues, so row and field changes of either dataset leave
		// the other alone; the byte arrays of single values are shared. Both datasets hold the
		// same import configuration object, and the generator list is new but holds the same
		// generators.
		DataSet copy = new DataSet(name, source.getFieldNames(), source.getCopyOfValues());
		copy._lifespan = source._lifespan;
		copy._reusable = source._reusable;
		copy._sharable = source._sharable;
		copy._import_config = source._import_config;
		copy._generators = source._generators == null ? null : new ArrayList<DataGenerator>(source._generators);
		return copy;
	}

	/** "dataset" followed by the first number no dataset of the repository uses. */
	public static String getNextDataSetName(Repository repository) {
		Set<String> names = new HashSet<String>();
		for (DataSet set : repository.getDatasetList())
			names.add(set.getName());
		return nextName(DEFAULT_DATASET_NAME, names);
	}

	private static String nextName(String prefix, Set<String> names) {
		// Counts up from 1 to the first free number: with dataset1 and dataset3 taken, this gives
		// dataset2.
		int number = 1;
		while (names.contains(prefix + number))
			number++;
		return prefix + number;
	}

	// ====== name

	@Override
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

	public ResourceMetadata getMetadata() {
		if (_metadata == null)
			_metadata = new ResourceMetadata();
		return _metadata;
	}

	// ====== fields

	public synchronized int getNumberFields() {
		return _fields.size();
	}

	public synchronized String getField(int field) {
		return _fields.get(field);
	}

	public synchronized String[] getFieldNames() {
		return _fields.toArray(new String[_fields.size()]);
	}

	/** The index of the field, or -1. */
	public synchronized int getFieldIndex(String name) {
		return _fields.indexOf(name);
	}

	/** Adds an empty field after the others. */
	public synchronized void addField(String name) {
		_fields.add(name);
		// The outer array grows by one slot, and the new column gets one empty value for each
		// existing row, so every column keeps the same length.
		byte[][][] values = Arrays.copyOf(_values, _values.length + 1);
		values[values.length - 1] = emptyColumn(getNumberRows());
		_values = values;
		// Adds a null so the generators stay indexed like the fields; a null list stays null.
		if (_generators != null)
			_generators.add(null);
	}

	public synchronized void removeField(int field) {
		_fields.remove(field);
		// Removing from a copy of the column list leaves the previous outer array as it was.
		List<byte[][]> columns = new ArrayList<byte[][]>(Arrays.asList(_values));
		columns.remove(field);
		_values = columns.toArray(new byte[columns.size()][][]);
		// The generator list may be shorter than the fields, so it loses an entry only when it
		// reaches this index.
		if (_generators != null && field < _generators.size())
			_generators.remove(field);
	}

	public synchronized void setFieldName(int field, String name) {
		_fields.set(field, name);
	}

	/** "field" followed by the first number no field uses. */
	public synchronized String getNextFieldName() {
		return nextName(DEFAULT_FIELD_NAME, new HashSet<String>(_fields));
	}

	// ====== values

	public synchronized int getNumberRows() {
		return _rows;
	}

	public synchronized byte[] getByteValue(int field, int row) {
		return _values[field][row];
	}

	public synchronized String getValue(int field, int row) {
		byte[] value = _values[field][row];
		// A null value, which the byte-array constructor can hold, reads as the empty string.
		return value == null ? "" : new String(value, StandardCharsets.UTF_8);
	}

	public synchronized void setValue(int row, int field, byte[] value) {
		_values[field][row] = value;
	}

	public synchronized void setValue(int row, int field, String value) {
		_values[field][row] = value.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The values themselves, [field][row], not a copy. Row changes replace these arrays instead of
	 * writing into them, so the undo operations keep them as snapshots.
	 */
	public synchronized byte[][][] peekValues() {
		return _values;
	}

	/** A copy of the values that later changes of this dataset leave alone. */
	public synchronized byte[][][] getCopyOfValues() {
		// Clones each column so the copy has its own row arrays; the byte arrays of the values are
		// the same objects.
		byte[][][] copy = new byte[_values.length][][];
		for (int field = 0; field < _values.length; field++)
			copy[field] = _values[field].clone();
		return copy;
	}

	/** Replaces all values, [field][row]; every field must have the same number of rows. */
	public synchronized void setValues(byte[][][] values) {
		if (values.length != _fields.size())
			throw new IllegalArgumentException(values.length + " columns given for " + _fields.size() + " fields");
		// The row count comes from the first column, and it is zero when there are no fields. For
		// example, columns of 3, 3 and 2 values throw. The array given is kept as it is, not
		// copied.
		int rows = values.length == 0 ? 0 : values[0].length;
		for (byte[][] column : values)
			if (column.length != rows)
				throw new IllegalArgumentException("the fields have different numbers of rows");
		_values = values;
		_rows = rows;
	}

	/** Fills the field from the first row on, adding rows when there are more values than rows. */
	public synchronized void setValues(int field, List<String> values) {
		// With 3 rows and 5 values, addRows(3, 2) first appends two empty rows. With fewer values
		// than rows, the rows past the list keep their values.
		if (values.size() > _rows)
			addRows(_rows, values.size() - _rows);
		byte[][] column = _values[field].clone();
		for (int row = 0; row < values.size(); row++)
			column[row] = values.get(row).getBytes(StandardCharsets.UTF_8);
		// The column and the outer array are cloned before the change, so an array handed out by
		// peekValues is not altered.
		_values = _values.clone();
		_values[field] = column;
	}

	/** Replaces the fields and values; values are [field][row]. */
	public synchronized void setContent(String[] fields, String[][] values) {
		byte[][][] bytes = new byte[values.length][][];
		for (int field = 0; field < values.length; field++) {
			bytes[field] = new byte[values[field].length][];
			for (int row = 0; row < values[field].length; row++)
				bytes[field][row] = values[field][row].getBytes(StandardCharsets.UTF_8);
		}
		// The fields are set before setValues because it checks the columns against them. The
		// generators are dropped because they no longer match the fields.
		_fields = new ArrayList<String>(Arrays.asList(fields));
		_generators = null;
		setValues(bytes);
	}

	/** Takes the fields and a copy of the values of another dataset (an import or an undo). */
	public synchronized void importData(DataSet source) {
		// The copy is taken before the fields are replaced, so importing a dataset into itself
		// keeps its values.
		byte[][][] values = source.getCopyOfValues();
		_fields = new ArrayList<String>(Arrays.asList(source.getFieldNames()));
		_generators = null;
		setValues(values);
	}

	/** Appends a row with the value in every field. */
	public synchronized void addRow(String value) {
		int row = _rows;
		addRows(row, 1);
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		for (int field = 0; field < _values.length; field++)
			_values[field][row] = bytes;
	}

	/** Inserts count empty rows before row at. */
	public synchronized void addRows(int at, int count) {
		// Example: with 4 rows, at 1 and count 2, each column becomes 6 long. Row 0 stays, rows 1
		// to 3 move to 3 to 5, and rows 1 and 2 get the empty value. at must lie between 0 and the
		// row count, or arraycopy throws.
		byte[][][] values = new byte[_values.length][][];
		for (int field = 0; field < _values.length; field++) {
			byte[][] column = new byte[_rows + count][];
			System.arraycopy(_values[field], 0, column, 0, at);
			System.arraycopy(_values[field], at, column, at + count, _rows - at);
			for (int row = at; row < at + count; row++)
				column[row] = EMPTY_VALUE;
			values[field] = column;
		}
		_values = values;
		_rows += count;
	}

	public synchronized void removeRows(int[] rows) {
		// The indexes go into a set, so a duplicate counts once and an index outside the rows
		// matches nothing. Example: 5 rows and {1, 3, 3} leave rows 0, 2 and 4.
		Set<Integer> removed = new HashSet<Integer>();
		for (int row : rows)
			removed.add(row);
		int remaining = 0;
		for (int row = 0; row < _rows; row++)
			if (!removed.contains(row))
				remaining++;
		byte[][][] values = new byte[_values.length][][];
		for (int field = 0; field < _values.length; field++) {
			byte[][] column = new byte[remaining][];
			int next = 0;
			for (int row = 0; row < _rows; row++)
				if (!removed.contains(row))
					column[next++] = _values[field][row];
			values[field] = column;
		}
		_values = values;
		_rows = remaining;
	}

	/** Puts the rows in a random order; the values of a row stay together. */
	public synchronized void shuffleRows() {
		// One random order is applied to every column, which keeps each row's values together; the
		// row count does not change.
		List<Integer> order = new ArrayList<Integer>();
		for (int row = 0; row < _rows; row++)
			order.add(row);
		Collections.shuffle(order, new Random());
		byte[][][] values = new byte[_values.length][][];
		for (int field = 0; field < _values.length; field++) {
			byte[][] column = new byte[_rows][];
			for (int row = 0; row < _rows; row++)
				column[row] = _values[field][order.get(row)];
			values[field] = column;
		}
		_values = values;
	}

	private static byte[][] emptyColumn(int rows) {
		byte[][] column = new byte[rows][];
		// All entries refer to the one shared empty array.
		Arrays.fill(column, EMPTY_VALUE);
		return column;
	}

	// ====== generators: how a field's values were made

	public synchronized DataGenerator getDataGenerator(int field) {
		// No generator list, or a list too short to reach the field, means no generator.
		if (_generators == null || field >= _generators.size())
			return null;
		return _generators.get(field);
	}

	public synchronized void setDataGenerator(int field, DataGenerator generator) {
		if (_generators == null)
			_generators = new ArrayList<DataGenerator>();
		// Pads the list with null up to the number of fields so that set works for any existing
		// field; an index past the fields throws.
		while (_generators.size() < _fields.size())
			_generators.add(null);
		_generators.set(field, generator);
	}

	// ====== lifespan

	public int getLifespan() {
		return _lifespan;
	}

	public void setLifespan(int lifespan) {
		_lifespan = lifespan;
	}

	public boolean isReusable() {
		return _reusable;
	}

	public void setReusable(boolean reusable) {
		_reusable = reusable;
	}

	public boolean isSharable() {
		return _sharable;
	}

	public void setSharable(boolean sharable) {
		_sharable = sharable;
	}

	/** The position of the lifespan in a selector, or -1 for an unknown lifespan. */
	public static int getLifespanIndexForID(int lifespan) {
		// Linear search of LIFESPAN_IDS; for example, LIFESPAN_SINGLE_USE gives 2.
		for (int index = 0; index < LIFESPAN_IDS.length; index++)
			if (LIFESPAN_IDS[index] == lifespan)
				return index;
		return -1;
	}

	public static int getLifespanIDForIndex(int index) {
		// An index outside the four entries throws.
		return LIFESPAN_IDS[index];
	}

	public static String getLifespanDescriptorForIndex(int index) {
		return TextFactory.getText(LIFESPAN_KEYS[index]);
	}

	// ====== import

	/** How the values were last imported, or null; a reload repeats it. */
	public DatasetImportConfiguration getImportConfig() {
		return _import_config;
	}

	public void setImportConfig(DatasetImportConfiguration config) {
		_import_config = config;
	}

	private static final byte[] EMPTY_VALUE = new byte[0];
	private static final String DEFAULT_DATASET_NAME = "dataset";
	private static final String DEFAULT_FIELD_NAME = "field";

	private String _name;
	private ResourceMetadata _metadata;
	private List<String> _fields;
	/**
	 * The outer length always equals the number of fields, and each column has _rows entries.
	 */
	private byte[][][] _values;
	private int _rows;
	/**
	 * Either null or a list indexed like the fields, possibly shorter; a missing or null entry
	 * means no generator.
	 */
	private List<DataGenerator> _generators;
	private int _lifespan = LIFESPAN_TESTCASE;
	private boolean _reusable = true;
	private boolean _sharable;
	private DatasetImportConfiguration _import_config;
}

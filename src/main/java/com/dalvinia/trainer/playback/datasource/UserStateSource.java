/*
 * Supplies the bytes of a named user variable from the virtual user's state, read fresh at every
 * assembly. Identity, hashing and printing all rest on the variable name.
 */
package com.dalvinia.trainer.playback.datasource;

import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.nio.ByteBuffer;

/**
 * The value of a user variable of the virtual user, such as one set by an extractor.
 */
public class UserStateSource extends AbstractDataSource<Object> implements VUStateDataSource {
	public UserStateSource(DataSourceInitializer init, String variable_name) {
		super(init);
		_variable_name = variable_name;
	}

	public String getVariableName() {
		return _variable_name;
	}

	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		// An unset variable (null) yields an empty buffer, so a request built before an extractor
		// has run sends nothing in that place.
		byte[] value = assembler.getUserState().getVariable(_variable_name);
		return ByteBuffer.wrap(value == null ? new byte[0] : value);
	}

	@Override
	public boolean equals(Object o) {
		// Only the name is compared; metadata is ignored.
		return o instanceof UserStateSource && ((UserStateSource)o)._variable_name.equals(_variable_name);
	}

	@Override
	public int hashCode() {
		return _variable_name.hashCode();
	}

	@Override
	public String toString() {
		// Prints in the same ${...} form that DatasetParameterSource uses, so the text alone does
		// not tell a variable from a dataset field.
		return "${" + _variable_name + "}";
	}

	private final String _variable_name;
	private static final long serialVersionUID = 1L;
}

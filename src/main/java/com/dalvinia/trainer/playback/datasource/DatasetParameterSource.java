/*
 * Supplies the value of a dataset field, identified by a ParamID, from the virtual user's
 * parameter provider at assembly time. It is keyed, compared and printed by that id alone. The
 * one-argument constructor marks the source as configured by a person.
 */
package com.dalvinia.trainer.playback.datasource;

import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.webperfcenter.param.MissingParameterException;
import com.webperfcenter.param.ParamID;

import java.nio.ByteBuffer;

/**
 * The value of a field of a dataset, from the row the virtual user holds.
 */
public class DatasetParameterSource extends AbstractDataSource<Object> implements VUStateDataSource {
	public DatasetParameterSource(DataSourceInitializer init, ParamID id) {
		super(init);
		_id = id;
	}

	/**
	 * A source configured by the user.
	 */
	public DatasetParameterSource(ParamID id) {
		// User-initiated metadata, so an author edit is distinguished from sources made by the
		// automated authors.
		this(DataSourceInitializer.createUserInitiatedContext(), id);
	}

	public ParamID getParamID() {
		return _id;
	}

	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		byte[] value;
		try {
			// The provider is reached through the assembler's user state on every call, so the
			// value follows whichever row the virtual user holds at that moment.
			value = assembler.getUserState().getParameterProvider().getValue(_id);
		} catch (MissingParameterException e) {
			// A missing parameter makes assembly fail with an unchecked exception instead of
			// sending an empty value. A null value, by contrast, becomes an empty buffer below.
			throw new IllegalStateException(e);
		}
		return ByteBuffer.wrap(value == null ? new byte[0] : value);
	}

	@Override
	public boolean equals(Object o) {
		// Only the id takes part in equality; metadata does not.
		return o instanceof DatasetParameterSource && ((DatasetParameterSource)o)._id.equals(_id);
	}

	@Override
	public int hashCode() {
		return _id.hashCode();
	}

	@Override
	public String toString() {
		return "${" + _id + "}";
	}

	private final ParamID _id;
	private static final long serialVersionUID = 1L;
}

/*
 * Builds an Authorization header value at assembly time: a fixed prefix is joined to the raw bytes
 * of a user variable. Either part may be missing. Equality, hashing and the printed form use both
 * the variable name and the prefix, all null-safe.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.UserState;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * The value of an Authorization header: a prefix (such as "Bearer ") followed by the token held in
 * a user variable.
 */
public class BearerTokenValueDataSource extends AbstractDataSource<Http> {
	public BearerTokenValueDataSource(DataSourceInitializer init, String variable_name, String prefix) {
		super(init);
		_variable_name = variable_name;
		_prefix = prefix;
	}

	public String getVariableName() {
		return _variable_name;
	}

	public String getPrefix() {
		return _prefix;
	}

	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		UserState state = assembler.getUserState();
		byte[] token = state.getVariable(_variable_name);
		// The prefix is encoded in UTF-8; a null prefix adds no bytes.
		byte[] prefix = _prefix == null ? new byte[0] : _prefix.getBytes(StandardCharsets.UTF_8);
		// The buffer is sized exactly: for example, "Bearer " (7 bytes) plus a 20-byte token gives
		// 27. An unset variable leaves just the prefix, and if both parts are missing the result
		// is empty.
		ByteBuffer result = ByteBuffer.allocate(prefix.length + (token == null ? 0 : token.length));
		result.put(prefix);
		if (token != null)
			result.put(token);
		// The flip sets the limit to the bytes written and the position to 0, so readers see
		// exactly the header value. Unlike constant sources, this buffer is writable.
		result.flip();
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BearerTokenValueDataSource))
			return false;
		BearerTokenValueDataSource other = (BearerTokenValueDataSource)o;
		// Objects.equals is used because either field may be null.
		return Objects.equals(other._variable_name, _variable_name) && Objects.equals(other._prefix, _prefix);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_variable_name, _prefix);
	}

	@Override
	public String toString() {
		return (_prefix == null ? "" : _prefix) + "${" + _variable_name + "}";
	}

	private final String _variable_name;
	private final String _prefix;
	private static final long serialVersionUID = 1L;
}

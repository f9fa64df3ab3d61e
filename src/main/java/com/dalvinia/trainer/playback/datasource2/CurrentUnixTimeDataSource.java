/*
 * Gives the current wall-clock time in milliseconds as decimal digits, read again at every
 * assembly, so two assemblies can differ. No state is held, so all instances are equal and share
 * one hash code.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The time of assembly, in milliseconds since 1970-01-01 UTC, as decimal digits.
 */
public class CurrentUnixTimeDataSource<Implementation> extends AbstractDataSource<Implementation> {
	public CurrentUnixTimeDataSource(DataSourceInitializer init) {
		super(init);
	}

	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		// ASCII is enough, because Long.toString yields only digits and a possible minus sign.
		return ByteBuffer.wrap(Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CurrentUnixTimeDataSource;
	}

	@Override
	public int hashCode() {
		return CurrentUnixTimeDataSource.class.hashCode();
	}

	@Override
	public String toString() {
		return "${time}";
	}

	private static final long serialVersionUID = 1L;
}

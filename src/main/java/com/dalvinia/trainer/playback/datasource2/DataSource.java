package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * A source of the bytes that a virtual user sends: a constant, a value taken from the user's state,
 * or a compound built from other sources. Sources are immutable: a change gives a new source.
 * The type parameter names the kind of player the source can be assembled by ({@link Http},
 * {@link RealBrowser}).
 */
public interface DataSource<Implementation> extends Serializable {
	/**
	 * Who made this source and when.
	 */
	DataSourceMetaData getMetaData();

	/**
	 * Gives this source with every source that it references (itself included) passed through the
	 * context. Returns this instance when nothing changed.
	 */
	DataSource<Implementation> replaceReferences(DataSourceReplacementContext context);

	/**
	 * Computes the bytes of this source for the user state held by the assembler.
	 */
	ByteBuffer assemble(DataSourceAssembler assembler);
}

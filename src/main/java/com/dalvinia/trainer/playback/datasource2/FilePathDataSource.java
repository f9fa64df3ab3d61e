package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;

/**
 * The path of the file a real browser puts into a file input. The browser player fills it in.
 */
public class FilePathDataSource extends AbstractDataSource<RealBrowser> {
	public FilePathDataSource(DataSourceInitializer init) {
		super(init);
	}

	/**
	 * Left to the real-browser replay issue: the path is chosen by the browser player.
	 */
	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		throw new UnsupportedOperationException("FilePathDataSource is assembled by the real-browser player (replay issue)");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FilePathDataSource;
	}

	@Override
	public int hashCode() {
		return FilePathDataSource.class.hashCode();
	}

	private static final long serialVersionUID = 1L;
}

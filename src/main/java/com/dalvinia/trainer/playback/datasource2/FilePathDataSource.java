/*
 * Gives the path of the file a real-browser user uploads. At assembly time it asks the browser
 * assembler, obtained from the given assembler, for that file. No state is held, so all instances
 * are equal.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.trainer.playback.datasource2.browser.BrowserDataSourceAssembler;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The path of the file a real browser puts into a file input. The browser player fills it in.
 */
public class FilePathDataSource extends AbstractDataSource<RealBrowser> {
	public FilePathDataSource(DataSourceInitializer init) {
		super(init);
	}

	/**
	 * The path of the file the browser player chose for uploads.
	 */
	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		File file = BrowserDataSourceAssembler.of(assembler, this).getUploadFile();
		// The absolute path is sent as UTF-8, so a relative upload file is resolved against the
		// working directory.
		return ByteBuffer.wrap(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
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

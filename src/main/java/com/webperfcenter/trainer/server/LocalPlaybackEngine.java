package com.webperfcenter.trainer.server;

import java.io.IOException;

import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.webperfcenter.io.InputStreamProvider;

/**
 * The playback engine that runs inside the workbench's own process.
 * The engine is not part of this build: its methods throw UnsupportedOperationException (left to the
 * issue that adds the playback engine).
 */
public class LocalPlaybackEngine implements iPlaybackEngine {

	static final LocalPlaybackEngine INSTANCE = new LocalPlaybackEngine();

	public static LocalPlaybackEngine getInstance() {
		return INSTANCE;
	}

	private LocalPlaybackEngine() {
	}

	public SerializableFile downloadFile(IFilePath file) throws IOException {
		throw unsupported("reading " + file);
	}

	public void sendFile(SerializableFile file) throws IOException {
		throw unsupported("writing " + file);
	}

	public InputStreamProvider collectDiagnosticLog(long size_limit) throws IOException {
		throw unsupported("reading its log");
	}

	public Object receiveCommand(Object[] command) throws IOException {
		throw unsupported("running a command");
	}

	private static UnsupportedOperationException unsupported(String what) {
		return new UnsupportedOperationException("The local playback engine (" + what + ") is not part of this build");
	}
}

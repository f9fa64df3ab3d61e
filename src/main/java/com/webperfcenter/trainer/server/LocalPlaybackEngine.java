package com.webperfcenter.trainer.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.webperfcenter.io.InputStreamProvider;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.FileAndConsoleLogger;

/**
 * The playback engine that runs inside the workbench's own process. It shares this machine's files and
 * diagnostic log; running commands needs the playback engine, which is not part of this build: receiveCommand
 * throws UnsupportedOperationException (left to the issue that adds the playback engine).
 */
public class LocalPlaybackEngine implements iPlaybackEngine {

	static final LocalPlaybackEngine INSTANCE = new LocalPlaybackEngine();

	public static LocalPlaybackEngine getInstance() {
		return INSTANCE;
	}

	private LocalPlaybackEngine() {
	}

	/** The engine's file is this machine's file (which may not exist yet). */
	public SerializableFile downloadFile(IFilePath file) throws IOException {
		return new SerializableFile(file);
	}

	/** Writes the file to its destination on this machine. */
	public void sendFile(SerializableFile file) throws IOException {
		File destination = file.getDestination().getFile();
		if (destination.getAbsoluteFile().equals(file.getFile().getAbsoluteFile()))
			return;
		File folder = destination.getAbsoluteFile().getParentFile();
		if (folder != null)
			folder.mkdirs();
		Files.copy(file.getFile().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The end of this process's diagnostic log, at most size_limit bytes. */
	public InputStreamProvider collectDiagnosticLog(long size_limit) throws IOException {
		File log = Debug.log instanceof FileAndConsoleLogger ? ((FileAndConsoleLogger) Debug.log).getLogFile() : null;
		if (log == null || !log.isFile())
			throw new FileNotFoundException(String.valueOf(log));
		byte[] tail;
		try (RandomAccessFile in = new RandomAccessFile(log, "r")) {
			long start = Math.max(0, in.length() - size_limit);
			tail = new byte[(int) (in.length() - start)];
			in.seek(start);
			in.readFully(tail);
		}
		return () -> new ByteArrayInputStream(tail);
	}

	public Object receiveCommand(Object[] command) throws IOException {
		throw new UnsupportedOperationException("The local playback engine (running a command) is not part of this build");
	}
}

package com.webperfcenter.trainer.server;

import java.io.IOException;

import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;

/**
 * A playback engine as the controller commands it: its files and its diagnostic commands.
 */
public interface iPlaybackEngine {

	SerializableFile downloadFile(IFilePath file) throws IOException;

	void sendFile(SerializableFile file) throws IOException;

	/** Runs a diagnostic command on the engine and returns its answer. */
	Object receiveCommand(Object[] command) throws IOException;
}

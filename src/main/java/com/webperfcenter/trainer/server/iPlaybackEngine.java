/*
 * Describes a playback engine as the controller drives it: the exchange of files, the diagnostic
 * log and named commands. The same calls reach an engine in this process or one served over RMI.
 */
package com.webperfcenter.trainer.server;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.Remote;

import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.webperfcenter.io.InputStreamProvider;

/**
 * A playback engine as the controller commands it: its files and its diagnostic commands. A remote
 * engine is an RMI stub of it, so every method throws IOException and takes Serializable values.
 */
public interface iPlaybackEngine extends Remote {

	/**
	 * Returns the engine's copy of the file at the given path.
	 */
	SerializableFile downloadFile(IFilePath file) throws IOException;

	/**
	 * Writes the file to its destination on the engine's machine.
	 */
	void sendFile(SerializableFile file) throws IOException;

	/** Returns the tail of the engine's diagnostic log, at most size_limit bytes. */
	InputStreamProvider collectDiagnosticLog(long size_limit) throws IOException, NotBoundException;

	/** Runs a diagnostic command on the engine and returns its answer. */
	Object receiveCommand(Object[] command) throws IOException;
}

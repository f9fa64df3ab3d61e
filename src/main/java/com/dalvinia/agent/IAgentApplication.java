/*
 * Declares the remote calls the controller makes on an agent's application: the idle check,
 * listing, sending, downloading and deleting files, writing to and fetching the agent's log, and
 * the upgrade notification. Every method is a remote call, so each can fail with IOException.
 */
package com.dalvinia.agent;

import java.io.FileFilter;
import java.io.IOException;
import java.rmi.Remote;
import java.util.Collection;

import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.SimpleFilePath;
import com.webperfcenter.io.InputStreamProvider;

/**
 * The application control of a remote agent (a load engine or a server monitoring agent): its
 * files, its log and its software upgrade. The agent serves it over Java RMI, bound under
 * {@link #BINDING} in the RMI registry at the agent's address and port.
 */
public interface IAgentApplication extends Remote {

	String BINDING = "application";

	boolean isIdle() throws IOException;

	/** Describes the agent's copy of the given folders and all files below them. */
	Collection<FileMetaInfo> getInfoWithChildren(Collection<SimpleFilePath> folders, FileFilter filter) throws IOException;

	void sendFile(SerializableFile file) throws IOException;

	/**
	 * The result is a local copy; the caller removes its temporary files when it is done, as
	 * AgentRegistry.readVersion does.
	 */
	SerializableFile downloadFile(IFilePath remote_file) throws IOException;

	void deleteFiles(Collection<? extends IFilePath> remote_files) throws IOException;

	/** Writes a line to the agent's own log. */
	void out(String message) throws IOException;

	void notifySoftwareUpgradeCompleted() throws IOException;

	/** Returns the tail of the agent's diagnostic log, at most size_limit bytes. */
	InputStreamProvider collectDiagnosticLog(long size_limit) throws IOException;
}

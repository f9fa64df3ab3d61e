/*
 * STAND-IN for the application control of the maker's remote agent programs (the remote load engine
 * and the server monitoring agent), which can't be had here. It serves the files of the machine it
 * runs on: it describes them, stores the files sent to it (an upgrade's files and version file)
 * in its home folder, under "files" at their destination's absolute path (so that it never writes
 * over the files of the controller on the same machine), hands out copies, deletes them, and keeps
 * its own diagnostic log in its home folder. Until it is sent a version file, its version file
 * names the version of the program it runs (SystemProperties.getEngineVersion()). An upgrade is
 * recorded in that log; the stand-in does not restart.
 */
package standin.agent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.function.BooleanSupplier;

import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.filing.FileChecksumGenerator;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.TempFilePath;
import com.dalvinia.filing.UtilsClasspath;
import com.dalvinia.util.FileUtilities;
import com.webperfcenter.trainer.controller.engines.EngineVersionFile;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.io.InputStreamProvider;

public class AgentApplicationStandIn implements IAgentApplication {

	public AgentApplicationStandIn(File home, BooleanSupplier idle) throws IOException {
		_log = new File(home, "agent.log");
		_version = new File(home, UtilsClasspath.VERSION_FILE.getFile().getName());
		_files = new File(home, "files");
		_idle = idle;
		home.mkdirs();
		FileUtilities.saveTextFile(_version, EngineVersionFile.toVersionString(SystemProperties.getInstance().getEngineVersion()));
	}

	public boolean isIdle() {
		return _idle.getAsBoolean();
	}

	/** Describes the agent's copies of the folders: those it was sent, else this machine's. */
	public Collection<FileMetaInfo> getInfoWithChildren(Collection<SimpleFilePath> folders, FileFilter filter) throws IOException {
		FileChecksumGenerator checksums = new FileChecksumGenerator();
		Collection<FileMetaInfo> infos = new ArrayList<FileMetaInfo>();
		for (SimpleFilePath folder : folders) {
			File copy = file(folder);
			for (FileMetaInfo info : FileMetaInfo.getInfoWithChildren(new SimpleFilePath(copy), filter, checksums)) {
				File named = new File(folder.getFile(), copy.toPath().relativize(info._path.getFile().toPath()).toString());
				infos.add(new FileMetaInfo(new SimpleFilePath(named.getPath().isEmpty() ? folder.getFile() : named), info._length,
					info._checksum, info.hasMatch()));
			}
		}
		return infos;
	}

	/** Keeps the file that arrived as the agent's copy of its destination. */
	public void sendFile(SerializableFile file) throws IOException {
		File stored = stored(file.getDestination());
		stored.getParentFile().mkdirs();
		if (file.getFile().isFile())
			Files.copy(file.getFile().toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
		file.cleanupTemporaryFiles();
		out("stored " + stored + " (" + stored.length() + " bytes)");
	}

	/** A copy of the file, which the receiver keeps in a temporary file. */
	public SerializableFile downloadFile(IFilePath remote_file) throws IOException {
		File file = file(remote_file);
		if (!file.isFile())
			throw new IOException("No such file: " + remote_file);
		return new SerializableFile(new SimpleFilePath(file), new TempFilePath("agent-download"));
	}

	public void deleteFiles(Collection<? extends IFilePath> remote_files) throws IOException {
		for (IFilePath path : remote_files)
			if (file(path).exists() && !file(path).delete())
				throw new IOException("Unable to delete " + path);
	}

	/** The agent's copy of the file when it was sent one, else its own version file or the file of this machine. */
	private File file(IFilePath path) {
		File received = stored(path);
		if (received.exists())
			return received;
		return path.getFile().getName().equals(_version.getName()) ? _version : path.getFile();
	}

	/** Where the agent keeps its copy of a file sent to it for the path. */
	private File stored(IFilePath path) {
		return new File(_files, path.getFile().getAbsolutePath());
	}

	public synchronized void out(String message) throws IOException {
		try (PrintWriter writer = new PrintWriter(new FileWriter(_log, true))) {
			writer.println(new Date() + " " + message);
		}
	}

	public void notifySoftwareUpgradeCompleted() throws IOException {
		out("software upgrade completed");
	}

	public synchronized InputStreamProvider collectDiagnosticLog(long size_limit) throws IOException {
		byte[] tail = new byte[0];
		if (_log.isFile()) {
			try (RandomAccessFile in = new RandomAccessFile(_log, "r")) {
				long start = Math.max(0, in.length() - size_limit);
				tail = new byte[(int) (in.length() - start)];
				in.seek(start);
				in.readFully(tail);
			}
		}
		return new Bytes(tail);
	}

	/** Content that travels with the provider. */
	public static class Bytes implements InputStreamProvider, Serializable {
		public Bytes(byte[] bytes) {
			_bytes = bytes;
		}

		public ByteArrayInputStream getInputStream() {
			return new ByteArrayInputStream(_bytes);
		}

		private static final long serialVersionUID = 1L;
		private final byte[] _bytes;
	}

	private final File _log;
	private final File _version;
	private final File _files;
	private final BooleanSupplier _idle;
}

package standin.agent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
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
import com.webperfcenter.io.InputStreamProvider;

/**
 * STAND-IN for the application control of the maker's remote agent programs (the remote load engine
 * and the server monitoring agent), which can't be had here. It serves the files of the machine it
 * runs on: it describes them, stores the files sent to it (an upgrade's files and version file
 * land at their paths as they arrive), hands out copies, deletes them, and keeps its own diagnostic
 * log in its home folder. An upgrade is recorded in that log; the stand-in does not restart.
 */
public class AgentApplicationStandIn implements IAgentApplication {

	public AgentApplicationStandIn(File home, BooleanSupplier idle) {
		_log = new File(home, "agent.log");
		_idle = idle;
		home.mkdirs();
	}

	public boolean isIdle() {
		return _idle.getAsBoolean();
	}

	public Collection<FileMetaInfo> getInfoWithChildren(Collection<SimpleFilePath> folders, FileFilter filter) throws IOException {
		FileChecksumGenerator checksums = new FileChecksumGenerator();
		Collection<FileMetaInfo> infos = new ArrayList<FileMetaInfo>();
		for (SimpleFilePath folder : folders)
			infos.addAll(FileMetaInfo.getInfoWithChildren(folder, filter, checksums));
		return infos;
	}

	/** The file was written to its destination while it arrived. */
	public void sendFile(SerializableFile file) throws IOException {
		out("stored " + file.getFile() + " (" + file.getFile().length() + " bytes)");
	}

	/** A copy of the file, which the receiver keeps in a temporary file. */
	public SerializableFile downloadFile(IFilePath remote_file) throws IOException {
		if (!remote_file.getFile().isFile())
			throw new IOException("No such file: " + remote_file);
		return new SerializableFile(remote_file, new TempFilePath("agent-download"));
	}

	public void deleteFiles(Collection<? extends IFilePath> remote_files) throws IOException {
		for (IFilePath path : remote_files)
			if (path.getFile().exists() && !path.getFile().delete())
				throw new IOException("Unable to delete " + path);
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
	private final BooleanSupplier _idle;
}

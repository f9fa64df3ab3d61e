/*
 * Carries a file's bytes inside Java serialization. writeObject sends the size as a long and then
 * the content in chunks. readObject reads that size and copies exactly that many bytes into a new
 * temporary file. The destination travels as an ordinary field. The file, the temporary flag and
 * the listener are transient, so they are rebuilt or left empty on the receiving side. A size of
 * MISSING marks a source that is not a regular file, and then the receiver keeps no file on disk.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import com.webperfcenter.io.FileInputProgressListener;

/**
 * A file whose content travels with it when it is serialized, for example to an agent. It is read
 * from its source path and, on the receiving side, written to a temporary file, removed by
 * {@link #cleanupTemporaryFiles()}; the receiver writes it to its destination path. The listener
 * follows the bytes as they are written out.
 */
public class SerializableFile implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int CHUNK_SIZE = 64 * 1024;

	private final IFilePath _destination;
	/**
	 * On the sender this is the source file; after readObject it is the temporary file made there.
	 */
	private transient File _file;
	private transient boolean _temporary = false;
	/**
	 * Not sent; only writeObject on the sending side reports to it.
	 */
	private transient FileInputProgressListener _listener = null;

	/**
	 * A file that arrives at the same path.
	 */
	public SerializableFile(IFilePath source) {
		this(source, source);
	}

	/**
	 * @param source the file to send.
	 * @param destination where it is written on the receiving side; null for a temporary file.
	 */
	public SerializableFile(IFilePath source, IFilePath destination) {
		_file = source.getFile();
		_destination = destination;
	}

	/**
	 * @return the file holding the content on this machine.
	 */
	public File getFile() {
		return _file;
	}

	/**
	 * @return where the file is written on the receiving side; null for a temporary file.
	 */
	public IFilePath getDestination() {
		return _destination;
	}

	public void setListener(FileInputProgressListener listener) {
		_listener = listener;
	}

	/**
	 * Deletes the file when it is a temporary file made on receipt.
	 */
	public void cleanupTemporaryFiles() {
		// Only files made by readObject are removed; when the delete fails, the file is left for
		// deletion when the JVM exits.
		if (_temporary && _file != null && _file.exists() && !_file.delete())
			_file.deleteOnExit();
	}

	/** The size sent for a file that does not exist, such as an engine's file not made yet. */
	private static final long MISSING = -1;

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// A directory or an absent path gives MISSING, so no content bytes follow the size.
		long size = _file.isFile() ? _file.length() : MISSING;
		out.writeLong(size);
		if (size == MISSING)
			return;
		byte[] chunk = new byte[CHUNK_SIZE];
		int total = 0;
		long left = size;
		try (InputStream in = new FileInputStream(_file)) {
			while (left > 0) {
				// Each read is capped at the bytes still due, so exactly size bytes go out even if
				// the file grew after length() was taken; for example, 100000 bytes go as 65536
				// and then 34464.
				int n = in.read(chunk, 0, (int) Math.min(chunk.length, left));
				// The file shrank after its length was taken, so fewer bytes remain than the size
				// promised.
				if (n < 0)
					throw new IOException(_file + " ended before its " + size + " bytes were read");
				out.write(chunk, 0, n);
				left -= n;
				total += n;
				// The listener gets this chunk's byte count, the running total and the full size.
				if (_listener != null)
					_listener.bytesRead(n, total, size);
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The temporary file is made before the size is known, so even the missing case has a
		// path; that path is deleted just below.
		_file = File.createTempFile("serialized", ".tmp");
		_temporary = true;
		// Reads must follow the write order: default fields, then the size, then exactly that many
		// bytes.
		long left = in.readLong();
		if (left == MISSING) {
			// the sender has no such file: none is made here
			_file.delete();
			return;
		}
		byte[] chunk = new byte[CHUNK_SIZE];
		try (OutputStream out = new FileOutputStream(_file)) {
			while (left > 0) {
				// read may return fewer bytes than asked, so the loop runs until the announced
				// count is used up.
				int n = in.read(chunk, 0, (int) Math.min(chunk.length, left));
				if (n < 0)
					throw new IOException("file content ended early");
				out.write(chunk, 0, n);
				left -= n;
			}
		}
	}
}

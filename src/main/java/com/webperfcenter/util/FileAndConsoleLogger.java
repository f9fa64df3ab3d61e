/*
 * Implements Debug.write in three steps: print each stamped line to standard error, keep it in a
 * bounded in-memory queue, and append it to a file. The file is either given to the constructor
 * or, for the default logger, found lazily by resolveDefaultFile on the first write or getLogFile.
 * openWriter then opens it once in append mode. All state is guarded by the object's lock through
 * the synchronized methods. After any failure to find or open the file, only the console and
 * memory copies continue.
 */
package com.webperfcenter.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayDeque;

import com.webperfcenter.io.WPTFileUtilities;

/**
 * A {@link Debug} log that writes each line to the console (standard error) and appends it to a
 * log file. The latest lines are also kept in memory for {@link #copyLogContents(StringBuilder)}.
 */
public class FileAndConsoleLogger extends Debug {
	/** How many characters of the latest lines are kept in memory. */
	private static final int MEMORY_LIMIT = 1024 * 1024;

	/**
	 * Null means console and memory only; for the default logger it stays null until
	 * resolveDefaultFile runs.
	 */
	private File _log_file;
	private boolean _default_file;
	private final ArrayDeque<String> _recent = new ArrayDeque<String>();
	private int _recent_size = 0;
	private PrintWriter _writer = null;
	/**
	 * Once true, no further attempt is made to open the file for the life of the logger.
	 */
	private boolean _file_failed = false;

	/**
	 * @param log_file the file to append to; null to write to the console only.
	 */
	public FileAndConsoleLogger(File log_file) {
		_log_file = log_file;
	}

	/**
	 * A logger of the file {@link #LOG_FILE_PROPERTY}, or {@link #DEFAULT_LOG_FILE_NAME} in the
	 * preferences folder; the file is found when the first line is written.
	 */
	FileAndConsoleLogger() {
		_default_file = true;
	}

	static File defaultLogFile() {
		String name = System.getProperty(LOG_FILE_PROPERTY);
		if (name != null && name.length() > 0)
			return new File(name);
		return new File(WPTFileUtilities.PREFS_FOLDER_PATH.getFile(), DEFAULT_LOG_FILE_NAME);
	}

	/**
	 * @return the file the log is written to, or null when there is none yet or it can't be written.
	 */
	public synchronized File getLogFile() {
		resolveDefaultFile();
		// isFile keeps this null until a first line has been written and has created the file.
		if (_file_failed || _log_file == null || !_log_file.isFile())
			return null;
		return _log_file;
	}

	@Override
	protected synchronized void write(String line) {
		System.err.println(line);
		_recent.addLast(line);
		// Each line counts its length plus one for the line break. The oldest lines are dropped
		// until the total is within MEMORY_LIMIT, but the newest line is always kept, even when it
		// alone is larger.
		_recent_size += line.length() + 1;
		while (_recent_size > MEMORY_LIMIT && _recent.size() > 1)
			_recent_size -= _recent.removeFirst().length() + 1;
		// The file is opened only after the console and memory copies, so a failure to open it
		// still leaves the line in both.
		PrintWriter writer = openWriter();
		if (writer != null) {
			writer.println(line);
			// Flushing after each line keeps the file complete if the process ends without closing
			// the writer.
			writer.flush();
		}
	}

	private void resolveDefaultFile() {
		if (_default_file) {
			// cleared first: finding the folder may log, which must not come back here
			_default_file = false;
			try {
				_log_file = defaultLogFile();
			} catch (RuntimeException | LinkageError e) {
				// RuntimeException and LinkageError from finding the folder both end here; the
				// logger then carries on without a file.
				_file_failed = true;
				System.err.println("FileAndConsoleLogger - no log file: " + e);
			}
		}
	}

	private PrintWriter openWriter() {
		resolveDefaultFile();
		if (_writer == null && !_file_failed && _log_file != null) {
			try {
				File folder = _log_file.getAbsoluteFile().getParentFile();
				// Missing parent folders are created. If that fails, FileWriter throws and the
				// file is marked as failed.
				if (folder != null && !folder.isDirectory())
					folder.mkdirs();
				_writer = new PrintWriter(new FileWriter(_log_file, true));
			} catch (IOException e) {
				_file_failed = true;
				System.err.println("FileAndConsoleLogger - unable to write " + _log_file + ": " + e);
			}
		}
		return _writer;
	}

	/**
	 * Appends the lines logged in this session that are still held in memory.
	 */
	public synchronized void copyLogContents(StringBuilder buffer) {
		for (String line : _recent)
			buffer.append(line).append(System.lineSeparator());
	}
}

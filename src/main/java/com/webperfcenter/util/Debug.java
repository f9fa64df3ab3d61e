/*
 * Defines a shared log in which out stamps each message with the time and thread name and hands it
 * to a subclass through write. The out overloads and dumpThreads all pass through out(String).
 * Every entry, including multi-line stack traces and thread dumps, is therefore written as one
 * stamped line.
 */
package com.webperfcenter.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The diagnostic log. {@link #log} is the log of this process: a {@link FileAndConsoleLogger}
 * whose file is {@link #LOG_FILE_PROPERTY}, or {@link #DEFAULT_LOG_FILE_NAME} in the
 * preferences folder.
 */
public abstract class Debug {
	/** System property naming the log file. */
	public static final String LOG_FILE_PROPERTY = "wpt.debug.logfile";
	public static final String DEFAULT_LOG_FILE_NAME = "diagnostic.log";

	/**
	 * Public and not final, so another Debug can be assigned in its place; the default is created
	 * when the class loads.
	 */
	public static Debug log = new FileAndConsoleLogger();

	private final SimpleDateFormat _time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Writes one line, stamped with the time and the thread.
	 */
	protected abstract void write(String line);

	public void out(String message) {
		String stamp;
		// SimpleDateFormat is not thread-safe, so concurrent callers share it only under this
		// lock; write is called outside the lock.
		synchronized (_time_format) {
			stamp = _time_format.format(new Date());
		}
		write(stamp + " [" + Thread.currentThread().getName() + "] " + message);
	}

	/**
	 * Writes the message and the stack trace of the throwable.
	 */
	public void out(String message, Throwable t) {
		if (t == null) {
			out(message);
			return;
		}
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		// Trimming drops the trace's trailing line break, so the entry doesn't end with a blank
		// line.
		out(message + System.lineSeparator() + trace.toString().trim());
	}

	/**
	 * Writes the stacks of all threads, with the locks they hold and wait for.
	 */
	public void dumpThreads() {
		StringBuilder dump = new StringBuilder("Thread dump:");
		// Each thread's info goes on its own lines after the heading, so the whole dump is one log
		// entry.
		for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true))
			dump.append(System.lineSeparator()).append(info.toString().trim());
		out(dump.toString());
	}
}

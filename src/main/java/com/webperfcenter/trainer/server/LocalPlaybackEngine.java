/*
 * Runs a load test inside this process, as the single engine instance reached through getInstance.
 * It serves files straight from this machine's disk, returns the tail of the diagnostic log, and
 * answers commands sent by name through receiveCommand. The running test, the pause flag and the
 * capacity persist between commands. A test exists only from "startTest" until "stopTest"; the
 * other test commands throw IllegalStateException outside that window. The engine lock guards
 * _test, while the pause flag and capacity are volatile.
 */
package com.webperfcenter.trainer.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.webperfcenter.io.InputStreamProvider;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.FileAndConsoleLogger;
import com.webperfcenter.util.TextFactory;

/**
 * The playback engine that runs inside the workbench's own process (or, served over RMI, in an engine
 * process of its own). It shares this machine's files and diagnostic log, and runs the virtual users of
 * a load test as the controller's commands say (see {@link #receiveCommand}).
 */
public class LocalPlaybackEngine implements iPlaybackEngine {

	/**
	 * Every caller shares this one instance, and with it the running test, the pause flag and the
	 * capacity.
	 */
	static final LocalPlaybackEngine INSTANCE = new LocalPlaybackEngine();

	public static LocalPlaybackEngine getInstance() {
		return INSTANCE;
	}

	private LocalPlaybackEngine() {
	}

	/** The engine's file is this machine's file (which may not exist yet). */
	public SerializableFile downloadFile(IFilePath file) throws IOException {
		// Nothing is copied: the returned object wraps the path itself.
		return new SerializableFile(file);
	}

	/** Writes the file to its destination on this machine. */
	public void sendFile(SerializableFile file) throws IOException {
		File destination = file.getDestination().getFile();
		// When source and destination are the same file there is nothing to write.
		if (destination.getAbsoluteFile().equals(file.getFile().getAbsoluteFile()))
			return;
		File folder = destination.getAbsoluteFile().getParentFile();
		// Creating missing parent folders first keeps the copy from failing on a new destination
		// path.
		if (folder != null)
			folder.mkdirs();
		Files.copy(file.getFile().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The end of this process's diagnostic log, at most size_limit bytes. */
	public InputStreamProvider collectDiagnosticLog(long size_limit) throws IOException {
		// Only a file-backed logger has a file; for any other logger the exception message reads
		// "null".
		File log = Debug.log instanceof FileAndConsoleLogger ? ((FileAndConsoleLogger) Debug.log).getLogFile() : null;
		if (log == null || !log.isFile())
			throw new FileNotFoundException(String.valueOf(log));
		byte[] tail;
		try (RandomAccessFile in = new RandomAccessFile(log, "r")) {
			// Example: with a 10,000-byte log and a limit of 4,096, start is 5,904 and the last
			// 4,096 bytes are read; a 1,000-byte log is read whole from 0.
			long start = Math.max(0, in.length() - size_limit);
			tail = new byte[(int) (in.length() - start)];
			in.seek(start);
			in.readFully(tail);
		}
		// The file is read once, here, and every stream opened later replays the same captured
		// bytes.
		return () -> new ByteArrayInputStream(tail);
	}

	/**
	 * Runs a command: its name, then its arguments (numbers may come as text, as typed in the command
	 * dialog).
	 * <ul>
	 * <li>"ping": the engine's status; "runGC": collects garbage, returns the free memory;
	 * "setMaximumCapacity" users: the users the engine takes; "resetErrorLimiter" [full] [partial]:
	 * records errors again, with new limits for errors with and without their pages;
	 * "setGlobalVariable" key value: sets the system property of the engine's process;</li>
	 * <li>the controller's: "startTest" LoadProfile List&lt;DataSet&gt; (returns the capacity), "setUsers" n,
	 * "getUsers" (int[] running, asked), "pause", "resume", "getSample" ({@link EngineSample} of the
	 * period; with no test, the engine's status and load), "stopTest" immediately (stops the users, waits for them; returns the last sample).</li>
	 * </ul>
	 * @throws IllegalArgumentException for an unknown command or a missing argument
	 * @throws IllegalStateException for a test command while no test runs, or "startTest" while one does
	 */
	@SuppressWarnings("unchecked")
	public Object receiveCommand(Object[] command) throws IOException {
		if (command == null || command.length == 0)
			throw new IllegalArgumentException("No command");
		// String.valueOf turns a null name into "null", which then falls to the unknown-command
		// branch.
		String name = String.valueOf(command[0]);
		switch (name) {
		case "ping":
			return getStatus();
		case "runGC":
			System.gc();
			return Runtime.getRuntime().freeMemory();
		case "setMaximumCapacity":
			// Without an argument the capacity stays as it is, so the command also serves to query
			// it.
			_capacity = intArgument(command, 1, _capacity);
			return _capacity;
		case "resetErrorLimiter":
			// Missing limits are passed on as -1.
			test().resetErrorLimiter(intArgument(command, 1, -1), intArgument(command, 2, -1));
			return getStatus();
		case "setGlobalVariable":
			if (command.length < 3)
				throw new IllegalArgumentException("setGlobalVariable key value");
			// Returns the property's previous value, or null if it had none.
			return System.setProperty(String.valueOf(command[1]), String.valueOf(command[2]));
		case "startTest":
			// Checking and setting under one lock keeps two concurrent "startTest" commands from
			// both creating a test.
			synchronized (this) {
				if (_test != null)
					throw new IllegalStateException("The engine runs a load test");
				// The data sets are optional; arguments of the wrong type fail with
				// ClassCastException.
				_test = new EngineLoadTest((LoadProfile) command[1], command.length > 2 ? (List<DataSet>) command[2] : null);
				_paused = false;
			}
			return _capacity;
		case "setUsers":
			// With no count given, the users are set to 0.
			test().setUsers(intArgument(command, 1, 0));
			return null;
		case "getUsers":
			return test().getUsers();
		case "pause":
		case "resume":
			_paused = name.equals("pause");
			if (_paused)
				test().pause();
			else
				test().resume();
			return null;
		case "getSample":
			EngineLoadTest running;
			// The test reference is read under the lock, but the sample is taken outside it, so a
			// slow sample holds up no other command.
			synchronized (this) {
				running = _test;
			}
			if (running != null)
				return running.takeSample(getStatus(), _capacity);
			EngineSample idle = new EngineSample();
			idle._status = getStatus();
			idle._capacity = _capacity;
			// With no test running, only the status, the capacity and the machine load are filled
			// in.
			EngineLoadTest.measureLoad(idle);
			return idle;
		case "stopTest":
			// The test is kept in a local so its last sample can still be taken after _test is
			// cleared.
			EngineLoadTest test = test();
			try {
				// Only a Boolean TRUE argument means "immediately"; the text "true" does not. The
				// wait is bounded by STOP_WAIT_MILLIS.
				test.stop(Boolean.TRUE.equals(command.length > 1 ? command[1] : null), STOP_WAIT_MILLIS);
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and the test is still cleared below.
				Thread.currentThread().interrupt();
			}
			synchronized (this) {
				_test = null;
			}
			// _test is cleared by now, so the status in this final sample reads idle.
			return test.takeSample(getStatus(), _capacity);
		default:
			throw new IllegalArgumentException("Unknown engine command: " + name);
		}
	}

	private synchronized EngineLoadTest test() {
		if (_test == null)
			throw new IllegalStateException("The engine runs no load test");
		return _test;
	}

	private synchronized String getStatus() {
		return TextFactory.getText(_test == null ? "LocalPlaybackEngine.idle" : _paused ? "LocalPlaybackEngine.paused" : "LocalPlaybackEngine.running");
	}

	/**
	 * Numbers are truncated by intValue (2.7 gives 2), and text is trimmed before parsing (" 12 "
	 * gives 12). Text that is not a number throws IllegalArgumentException; a missing or null
	 * argument yields the default.
	 */
	private static int intArgument(Object[] command, int index, int default_value) {
		if (command.length <= index || command[index] == null)
			return default_value;
		if (command[index] instanceof Number)
			return ((Number) command[index]).intValue();
		try {
			return Integer.parseInt(command[index].toString().trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a number: " + command[index]);
		}
	}

	/** The users an engine takes until told otherwise. */
	public static final int DEFAULT_CAPACITY = 500;
	/** How long the users have to end their pages when the test stops. */
	private static final long STOP_WAIT_MILLIS = 60000;

	/**
	 * Read and written only under this object's lock; the two volatile fields below are read
	 * without it.
	 */
	private EngineLoadTest _test;
	private volatile boolean _paused;
	private volatile int _capacity = DEFAULT_CAPACITY;
}

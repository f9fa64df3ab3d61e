/*
 * Keeps the process-wide list of think-time generators, which is the three fixed built-ins
 * followed by those added at run time, plus the chosen default. Every public operation except
 * isInDefaultList first calls load, which reads the saved list once and only when first needed. A
 * null _added marks the list as not read yet, and reset returns to that state. saveList writes the
 * added generators and then the default's index in the combined list, the same layout load reads
 * back. Shared state is touched only under the class lock.
 */
package com.webperfcenter.trainer.model.replay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * Decides how long a virtual user waits before a page, from the think time recorded before it.
 * The generators offered are the built-in ones and those the user added; the list and the
 * default are saved in the preferences folder.
 */
public abstract class ThinkTimeGenerator implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The time to wait, in milliseconds, for a recorded think time. */
	public abstract long getThinkTime(long recorded_millis);

	// ====== the list of generators

	public static synchronized List<ThinkTimeGenerator> getGenerators() {
		load();
		// A fresh copy behind an unmodifiable view, so callers never see later additions and
		// cannot change the list.
		List<ThinkTimeGenerator> generators = new ArrayList<ThinkTimeGenerator>(BUILT_IN);
		generators.addAll(_added);
		return Collections.unmodifiableList(generators);
	}

	public static synchronized ThinkTimeGenerator getDefaultGenerator() {
		load();
		return _default;
	}

	public static synchronized void setDefault(ThinkTimeGenerator generator) {
		load();
		_default = generator;
	}

	public static synchronized boolean isDefault(ThinkTimeGenerator generator) {
		return getDefaultGenerator().equals(generator);
	}

	/** True for the built-in generators, which cannot be changed or removed. */
	public static boolean isInDefaultList(ThinkTimeGenerator generator) {
		// Compares by identity, so an equal generator the user added, such as another 50 to 150
		// range, still counts as removable.
		for (ThinkTimeGenerator built_in : BUILT_IN)
			if (built_in == generator)
				return true;
		return false;
	}

	public static synchronized void addGenerator(ThinkTimeGenerator generator) {
		load();
		_added.add(generator);
	}

	/** Removes a generator the user added; the default falls back to the first built-in one. */
	public static synchronized void removeGenerator(ThinkTimeGenerator generator) {
		load();
		if (isInDefaultList(generator))
			return;
		_added.remove(generator);
		if (_default == generator)
			_default = BUILT_IN.get(0);
	}

	public static synchronized void saveList() {
		load();
		File file = new File(SystemProperties.getPreferencesFileLocation(), LIST_FILE_NAME);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(new ArrayList<ThinkTimeGenerator>(_added));
			// The index counts the built-ins first, so RecordedTTG is written as 1 and the first
			// added generator as 3. A default equal to none in the list is written as -1.
			out.writeInt(getGenerators().indexOf(_default));
		} catch (IOException e) {
			Debug.log.out("ThinkTimeGenerator.saveList() - unable to write " + file, e);
		}
	}

	@SuppressWarnings("unchecked")
	private static void load() {
		if (_added != null)
			return;
		_added = new ArrayList<ThinkTimeGenerator>();
		// The fallbacks are set before the file is read, so a missing or unreadable file leaves an
		// empty added list and the first built-in as default.
		_default = BUILT_IN.get(0);
		File file = new File(SystemProperties.getPreferencesFile(LIST_FILE_NAME));
		if (!file.exists())
			return;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			_added.addAll((List<ThinkTimeGenerator>) in.readObject());
			int default_index = in.readInt();
			List<ThinkTimeGenerator> all = new ArrayList<ThinkTimeGenerator>(BUILT_IN);
			all.addAll(_added);
			// An index out of range, including -1, keeps the first built-in as default.
			if (default_index >= 0 && default_index < all.size())
				_default = all.get(default_index);
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			Debug.log.out("ThinkTimeGenerator - unable to read " + file, e);
		}
	}

	/** Forgets the list read, so the next use reads the saved one again. */
	static synchronized void reset() {
		_added = null;
		_default = null;
	}

	private static final String LIST_FILE_NAME = "thinktime-generators.ser";
	private static final int DEFAULT_NEGATIVE_VARIATION = 50;
	private static final int DEFAULT_POSITIVE_VARIATION = 150;
	/**
	 * Built-ins come first, so their positions 0 to 2 stay fixed in saved indexes; the first, a 50
	 * to 150 percent range, is the fallback default.
	 */
	private static final List<ThinkTimeGenerator> BUILT_IN = Collections.unmodifiableList(Arrays.asList(
			new ProportionalRangeTTG(DEFAULT_NEGATIVE_VARIATION, DEFAULT_POSITIVE_VARIATION), new RecordedTTG(), new NoTTG()));

	private static List<ThinkTimeGenerator> _added;
	private static ThinkTimeGenerator _default;
}

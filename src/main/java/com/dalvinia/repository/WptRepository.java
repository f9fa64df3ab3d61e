/*
 * Keeps five lists of repository items in copy-on-write lists and moves them to and from one gzip
 * file. `open` streams the file through a byte-counting filter into `readContents`, which checks
 * the magic string and format version before it deserializes the five lists and hands them to
 * `setContents`. `saveTo` writes the same header and lists, in the same order, through
 * `writeContents` into a temporary file that then replaces the destination. `add` and `remove`
 * change a list under the object's lock and tell the listeners after the lock is released. The
 * reader and writer must keep the five lists in one order: HTTP testcases, browser testcases,
 * datasets, load profiles, results.
 */
package com.dalvinia.repository;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.repository.storage.SimpleFileItemStorage;
import com.webperfcenter.io.FileInputProgressListener;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A single-file repository (.wpt). The file is a gzip stream holding a format header and the
 * Java-serialized lists of testcases, browser testcases, datasets, load profiles and results. The
 * lists may be read while items are added from other threads.
 */
public class WptRepository implements Repository
{
	public static final String FILE_EXTENSION = ".wpt";
	/**
	 * Written first with writeUTF; a file whose first string differs is refused as OPEN_FAILED.
	 */
	static final String MAGIC = "WPT-REPOSITORY";
	/** Format written by this version; files with a newer format are refused. */
	public static final int FORMAT_VERSION = 1;

	public WptRepository()
	{
		this(null);
	}

	public WptRepository(File source)
	{
		_source = source;
	}

	/**
	 * A repository of the file's kind (extended for .wptx) bound to the file; its content is read by
	 * open, or written by save when the file does not exist yet.
	 */
	public static WptRepository openExistingRepository(File file)
	{
		// Only the file decides the class; nothing is read here, so the lists stay empty until
		// open is called.
		return ExtendedWptRepository.isExtendedRepository(file) ? new ExtendedWptRepository(file) : new WptRepository(file);
	}

	/**
	 * A file name for a repository holding only the given result, in the given folder; e.g. result
	 * "Run 1" gives "Run_1.wpt", or "Run_1-2.wpt" when that file exists.
	 */
	public static File generateWptFilepathForTestResult(File folder, LoadtestResult result)
	{
		// Each character other than a letter, digit, dot, underscore or hyphen becomes an
		// underscore, so "Q3/Load test" gives "Q3_Load_test".
		String base = result.getName().replaceAll("[^A-Za-z0-9._-]", "_");
		File file = new File(folder, base + FILE_EXTENSION);
		// Suffixes are tried from -2 upward until a name is free, so with "Run_1.wpt" and
		// "Run_1-2.wpt" taken the result is "Run_1-3.wpt".
		for (int i = 2; file.exists(); i++)
			file = new File(folder, base + "-" + i + FILE_EXTENSION);
		return file;
	}

	/**
	 * Replaces the content of this repository with the content of the file.
	 */
	public synchronized void open(File file, final FileInputProgressListener listener) throws IOException, ClassNotFoundException
	{
		// The listener's total is the file's length on disk, and the counted bytes are compressed
		// ones, since the counting filter sits below the gzip stream.
		final long size = file.length();
		InputStream in = new FilterInputStream(new BufferedInputStream(new FileInputStream(file)))
		{
			private int _total;

			public int read() throws IOException
			{
				int b = super.read();
				if (b >= 0)
					counted(1);
				return b;
			}

			public int read(byte[] buffer, int offset, int length) throws IOException
			{
				int n = super.read(buffer, offset, length);
				if (n > 0)
					counted(n);
				return n;
			}

			// Reports each read's count, the running total and the file size; a read that returns
			// end of stream reports nothing.
			private void counted(int n)
			{
				_total += n;
				if (listener != null)
					listener.bytesRead(n, _total, size);
			}
		};
		try
		{
			// setContents runs only after all five lists are read, so a failure anywhere leaves
			// the previous content in place.
			readContents(in);
		}
		finally
		{
			in.close();
		}
		// The source and open state change only after a successful read.
		_source = file;
		_closed = false;
	}

	@SuppressWarnings("unchecked")
	protected void readContents(InputStream raw) throws IOException, ClassNotFoundException
	{
		ObjectInputStream in;
		try
		{
			// The object stream is layered on this same DataInputStream, so it starts right after
			// the version int, as writeContents lays it out.
			DataInputStream header = new DataInputStream(new GZIPInputStream(raw));
			if (!MAGIC.equals(header.readUTF()))
				throw new RepositoryOpenException(RepositoryOpenException.OPEN_FAILED, null);
			int version = header.readInt();
			// With FORMAT_VERSION at 1, only version 1 passes: 2 gives FUTURE_VERSION and 0 gives
			// OBSOLETE_VERSION.
			if (version > FORMAT_VERSION)
				throw new RepositoryOpenException(RepositoryOpenException.FUTURE_VERSION, null);
			if (version < 1)
				throw new RepositoryOpenException(RepositoryOpenException.OBSOLETE_VERSION, null);
			// Recorded before the objects are read, so a failure after this point still leaves the
			// file's version here.
			_last_saved_format_version = version;
			in = new ObjectInputStream(header);
			// The stream may create only the classes that SimpleFileItemStorage.ITEM_FILTER
			// accepts.
			in.setObjectInputFilter(SimpleFileItemStorage.ITEM_FILTER);
		}
		catch (java.util.zip.ZipException e)
		{
			throw new RepositoryOpenException(RepositoryOpenException.OPEN_FAILED, e);
		}
		// The casts are unchecked: a list holding other element types gets through here and fails
		// only where an element is used.
		setContents((ArrayList<HTTPTestCase>) in.readObject(), (ArrayList<SteppedTestcase>) in.readObject(),
			(ArrayList<DataSet>) in.readObject(), (ArrayList<LoadProfile>) in.readObject(),
			(ArrayList<LoadtestResult>) in.readObject());
	}

	protected synchronized void setContents(List<HTTPTestCase> testcases, List<SteppedTestcase> browser_testcases, List<DataSet> datasets,
		List<LoadProfile> profiles, List<LoadtestResult> results)
	{
		// New lists replace the fields, so lists that the getters handed out earlier still refer
		// to the old content.
		_testcases = new CopyOnWriteArrayList<HTTPTestCase>(testcases);
		_browser_testcases = new CopyOnWriteArrayList<SteppedTestcase>(browser_testcases);
		_datasets = new CopyOnWriteArrayList<DataSet>(datasets);
		_profiles = new CopyOnWriteArrayList<LoadProfile>(profiles);
		_results = new CopyOnWriteArrayList<LoadtestResult>(results);
	}

	protected void writeContents(OutputStream raw) throws IOException
	{
		GZIPOutputStream zip = new GZIPOutputStream(raw);
		DataOutputStream header = new DataOutputStream(zip);
		header.writeUTF(MAGIC);
		header.writeInt(FORMAT_VERSION);
		// The header bytes must reach the gzip stream before ObjectOutputStream writes its own
		// stream header after them.
		header.flush();
		ObjectOutputStream out = new ObjectOutputStream(zip);
		// Each list is copied into an ArrayList, which gives a snapshot and matches the ArrayList
		// casts in readContents.
		out.writeObject(new ArrayList<HTTPTestCase>(_testcases));
		out.writeObject(new ArrayList<SteppedTestcase>(_browser_testcases));
		out.writeObject(new ArrayList<DataSet>(_datasets));
		out.writeObject(new ArrayList<LoadProfile>(_profiles));
		out.writeObject(new ArrayList<LoadtestResult>(_results));
		out.flush();
		// Writes the gzip trailer but leaves raw open; saveTo closes it.
		zip.finish();
	}

	public void save() throws IOException
	{
		// A repository made with no file has none until setSource or open sets one.
		if (_source == null)
			throw new IOException("The repository has no file");
		saveTo(_source);
	}

	/**
	 * Writes the repository to the file through a temporary file, so a failed save leaves the
	 * previous file intact.
	 */
	public synchronized void saveTo(File destination) throws IOException
	{
		// The absolute form gives a bare name such as "a.wpt" the current folder as its parent.
		File parent = destination.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		// The temporary file sits beside the destination; if writing throws, it is left behind and
		// the destination is untouched.
		File temp = new File(parent, destination.getName() + ".tmp");
		OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
		try
		{
			writeContents(out);
		}
		finally
		{
			out.close();
		}
		Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// After a save the file holds this version's format, whatever version was read.
		_last_saved_format_version = FORMAT_VERSION;
	}

	public int getLastSavedFormatVersion()
	{
		return _last_saved_format_version;
	}

	public int getNextSaveFormatVersion()
	{
		return FORMAT_VERSION;
	}

	public String getFilePath()
	{
		return _source == null ? null : _source.getAbsolutePath();
	}

	public String getShortName()
	{
		return _source == null ? "" : RepositoryManager.getShortName(_source.getName());
	}

	public File getSource()
	{
		return _source;
	}

	public void setSource(File source)
	{
		_source = source;
	}

	public boolean isWriteEnabled()
	{
		// The read-only flag wins; a file not yet created counts as writable; otherwise the file
		// system decides.
		if (_read_only)
			return false;
		if (_source == null || !_source.exists())
			return true;
		return _source.canWrite();
	}

	public void setReadOnly(boolean read_only)
	{
		_read_only = read_only;
	}

	public void setSaveOnShutdownClose(boolean save)
	{
		_save_on_shutdown_close = save;
	}

	public boolean isSaveOnShutdownClose()
	{
		return _save_on_shutdown_close;
	}

	public boolean isClosed()
	{
		return _closed;
	}

	void setClosed(boolean closed)
	{
		_closed = closed;
	}

	/** A copy: the cleanup wizard's pages take out of it the testcases chosen for removal. */
	public List<HTTPTestCase> getTestcaseList()
	{
		return new ArrayList<HTTPTestCase>(_testcases);
	}

	public List<SteppedTestcase> getBrowserTestcaseList()
	{
		// The live list: a change made through it bypasses add and remove and so reaches no
		// listener.
		return _browser_testcases;
	}

	public List<DataSet> getDatasetList()
	{
		return _datasets;
	}

	public List<LoadProfile> getProfileList()
	{
		return _profiles;
	}

	public List<LoadtestResult> getTestResultList()
	{
		return _results;
	}

	public synchronized HTTPTestCase getTestCase(String name)
	{
		// Returns the first item, in list order, whose name equals the argument, or null when
		// there is none.
		for (HTTPTestCase testcase : _testcases)
			if (testcase.getName().equals(name))
				return testcase;
		return null;
	}

	public synchronized SteppedTestcase getBrowserTestcase(String name)
	{
		for (SteppedTestcase testcase : _browser_testcases)
			if (testcase.getName().equals(name))
				return testcase;
		return null;
	}

	public synchronized DataSet getDataset(String name)
	{
		for (DataSet dataset : _datasets)
			if (dataset.getName().equals(name))
				return dataset;
		return null;
	}

	public synchronized LoadProfile getLoadtest(String name)
	{
		for (LoadProfile profile : _profiles)
			if (profile.getName().equals(name))
				return profile;
		return null;
	}

	public synchronized LoadtestResult getTestResult(String name)
	{
		for (LoadtestResult result : _results)
			if (result.getName().equals(name))
				return result;
		return null;
	}

	public void addTestcase(ITestcase testcase)
	{
		// An ITestcase of neither kind is ignored.
		if (testcase instanceof SteppedTestcase)
			add(_browser_testcases, (SteppedTestcase) testcase);
		else if (testcase instanceof HTTPTestCase)
			add(_testcases, (HTTPTestCase) testcase);
	}

	public void removeTestcase(ITestcase testcase)
	{
		// Anything other than a SteppedTestcase is looked for in the HTTP testcase list.
		if (testcase instanceof SteppedTestcase)
			remove(_browser_testcases, (SteppedTestcase) testcase);
		else
			remove(_testcases, testcase);
	}

	public void addBrowserTestcase(SteppedTestcase testcase)
	{
		add(_browser_testcases, testcase);
	}

	public void removeBrowserTestcase(SteppedTestcase testcase)
	{
		remove(_browser_testcases, testcase);
	}

	public void addDataset(DataSet dataset)
	{
		add(_datasets, dataset);
	}

	public void removeDataset(DataSet dataset)
	{
		remove(_datasets, dataset);
	}

	public void addProfile(LoadProfile profile)
	{
		add(_profiles, profile);
	}

	public void removeProfile(LoadProfile profile)
	{
		remove(_profiles, profile);
	}

	public void addLoadtestResult(LoadtestResult result)
	{
		add(_results, result);
	}

	public void removeLoadtestResult(LoadtestResult result)
	{
		remove(_results, result);
	}

	private <T> void add(List<T> list, T item)
	{
		synchronized (this)
		{
			// A null item, or one the list already contains, is dropped without telling the
			// listeners.
			if (item == null || list.contains(item))
				return;
			list.add(item);
		}
		// Listeners run after the lock is released, so they are called without holding it.
		for (RepositoryListener listener : _listeners)
			listener.itemAdded(this, item);
	}

	private void remove(List<?> list, Object item)
	{
		synchronized (this)
		{
			// Listeners hear of a removal only when the item was in the list.
			if (!list.remove(item))
				return;
		}
		for (RepositoryListener listener : _listeners)
			listener.itemRemoved(this, item);
	}

	public void addRepositoryListener(RepositoryListener listener)
	{
		// A listener registered twice is kept once and so is told of each change once.
		if (!_listeners.contains(listener))
			_listeners.add(listener);
	}

	public void removeRepositoryListener(RepositoryListener listener)
	{
		_listeners.remove(listener);
	}

	protected List<RepositoryListener> getRepositoryListeners()
	{
		return _listeners;
	}

	public String toString()
	{
		return getShortName();
	}

	private File _source;
	private boolean _read_only;
	private boolean _save_on_shutdown_close = true;
	private boolean _closed;
	/**
	 * A new repository counts as saved in the current format until open reads a file.
	 */
	private int _last_saved_format_version = FORMAT_VERSION;
	private List<HTTPTestCase> _testcases = new CopyOnWriteArrayList<HTTPTestCase>();
	private List<SteppedTestcase> _browser_testcases = new CopyOnWriteArrayList<SteppedTestcase>();
	private List<DataSet> _datasets = new CopyOnWriteArrayList<DataSet>();
	private List<LoadProfile> _profiles = new CopyOnWriteArrayList<LoadProfile>();
	private List<LoadtestResult> _results = new CopyOnWriteArrayList<LoadtestResult>();
	private final List<RepositoryListener> _listeners = new CopyOnWriteArrayList<RepositoryListener>();

}

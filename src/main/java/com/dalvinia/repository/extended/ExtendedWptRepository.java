/*
 * Stores and restores a repository's five content lists as a zip file holding two entries. Saving
 * writes a header entry with a marker string and a format version, then hands the five lists, as
 * one list, to the item storage. Loading walks the zip entries in file order and checks the
 * header. It collects the items entry and then passes its five lists to setContents by position. A
 * failure inside either pass is reported to extended listeners through fireFailure and then
 * rethrown to the caller unchanged.
 */
package com.dalvinia.repository.extended;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryOpenException;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.repository.storage.SimpleFileItemStorage;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * An extended repository (.wptx): a zip file with a header entry and an items entry, which its item
 * storage writes and reads (all items in one entry, so items that refer to each other still do
 * when read back). Listeners that are ExtendedRepositoryListeners hear of a failed save or load.
 */
public class ExtendedWptRepository extends WptRepository
{
	/**
	 * Matched case-insensitively by isExtendedRepository, but appended as written by
	 * getUpgradeFile.
	 */
	public static final String FILE_EXTENSION = ".wptx";
	/**
	 * Entry names inside the zip; readContents ignores entries with any other name.
	 */
	private static final String HEADER_ENTRY = "repository";
	private static final String ITEMS_ENTRY = "items";

	/**
	 * Tells extended listeners which direction failed.
	 */
	public enum FailureOperation
	{
		SAVE,
		LOAD
	}

	/**
	 * Uses a plain SimpleFileItemStorage for a repository bound to a file.
	 */
	public ExtendedWptRepository(File source)
	{
		super(source);
		_storage = new SimpleFileItemStorage();
	}

	/**
	 * Creates a repository with no source file whose item storage is built through the class's
	 * no-argument constructor; a class without one is rejected with IllegalArgumentException.
	 */
	public ExtendedWptRepository(Class<? extends SimpleFileItemStorage> storage_class)
	{
		super(null);
		try
		{
			_storage = storage_class.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("Unusable item storage " + storage_class, e);
		}
	}

	/**
	 * The extended repository file that an upgrade of the given file is written to: "a.wpt" gives
	 * "a.wptx".
	 */
	public static File getUpgradeFile(File file)
	{
		String name = file.getName();
		// The base extension is stripped only on an exact, case-sensitive match; any other name
		// keeps its whole text and gains the extended extension.
		if (name.endsWith(WptRepository.FILE_EXTENSION))
			name = name.substring(0, name.length() - WptRepository.FILE_EXTENSION.length());
		return new File(file.getParentFile(), name + FILE_EXTENSION);
	}

	public static boolean isExtendedRepository(File file)
	{
		// Null gives false; the name check ignores case, so "A.WPTX" counts.
		return file != null && file.getName().toLowerCase().endsWith(FILE_EXTENSION);
	}

	@Override
	protected void writeContents(OutputStream raw) throws IOException
	{
		try
		{
			ZipOutputStream zip = new ZipOutputStream(raw);
			zip.putNextEntry(new ZipEntry(HEADER_ENTRY));
			DataOutputStream header = new DataOutputStream(zip);
			// readContents checks the marker and version in this same order, so the two must
			// change together.
			header.writeUTF(MAGIC_EXTENDED);
			header.writeInt(getNextSaveFormatVersion());
			header.flush();
			zip.closeEntry();
			// The five lists are copied into ArrayLists so the single item passed is Serializable.
			// Their order, test cases, browser test cases, data sets, load profiles and results,
			// is the index order readContents casts back.
			_storage.writeItem(zip, ITEMS_ENTRY, new ArrayList<Object>(Arrays.asList(new ArrayList<HTTPTestCase>(getTestcaseList()),
				new ArrayList<SteppedTestcase>(getBrowserTestcaseList()), new ArrayList<DataSet>(getDatasetList()),
				new ArrayList<LoadProfile>(getProfileList()), new ArrayList<LoadtestResult>(getTestResultList()))));
			// finish completes the zip without closing the underlying stream, which stays with the
			// caller.
			zip.finish();
		}
		catch (IOException | RuntimeException e)
		{
			fireFailure(FailureOperation.SAVE);
			// The same exception reaches the caller after listeners have been told.
			throw e;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void readContents(InputStream raw) throws IOException, ClassNotFoundException
	{
		List<?> items = null;
		// Both must be set once the loop ends; a header check failure throws before this flag is
		// set.
		boolean header_read = false;
		try
		{
			ZipInputStream zip = new ZipInputStream(raw);
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null)
			{
				String name = entry.getName();
				if (name.equals(HEADER_ENTRY))
				{
					DataInputStream header = new DataInputStream(zip);
					if (!MAGIC_EXTENDED.equals(header.readUTF()))
						throw new RepositoryOpenException(RepositoryOpenException.OPEN_FAILED, null);
					// A file written by a newer format than this code writes is refused; an equal
					// or older version is accepted.
					if (header.readInt() > getNextSaveFormatVersion())
						throw new RepositoryOpenException(RepositoryOpenException.FUTURE_VERSION, null);
					header_read = true;
				}
				else if (name.equals(ITEMS_ENTRY))
					items = (List<?>) _storage.readItem(zip);
				// closeEntry skips whatever was left unread, so the next getNextEntry starts
				// cleanly.
				zip.closeEntry();
			}
		}
		catch (IOException | ClassNotFoundException | RuntimeException e)
		{
			Debug.log.out("ExtendedWptRepository.readContents() - " + getFilePath(), e);
			fireFailure(FailureOperation.LOAD);
			throw e;
		}
		// Thrown outside the try, so a missing entry is not reported to listeners as a load
		// failure.
		if (!header_read || items == null)
			throw new RepositoryOpenException(RepositoryOpenException.MISSING_EXTENDED_STORAGE, null);
		// Indexes 0 to 4 follow the order writeContents used.
		setContents((List<HTTPTestCase>) items.get(0), (List<SteppedTestcase>) items.get(1), (List<DataSet>) items.get(2),
			(List<LoadProfile>) items.get(3), (List<LoadtestResult>) items.get(4));
	}

	private void fireFailure(FailureOperation operation)
	{
		// Listeners that are not ExtendedRepositoryListener instances are skipped.
		for (RepositoryListener listener : getRepositoryListeners())
			if (listener instanceof ExtendedRepositoryListener)
				((ExtendedRepositoryListener) listener).failureOccurred(this, operation);
	}

	/**
	 * First value of the header entry; a mismatch makes the file fail to open.
	 */
	private static final String MAGIC_EXTENDED = "WPTX-REPOSITORY";
	/**
	 * Fixed at construction; both reading and writing go through it.
	 */
	private final SimpleFileItemStorage _storage;
}

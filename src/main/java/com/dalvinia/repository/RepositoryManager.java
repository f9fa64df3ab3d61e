/*
 * Single shared registry of open repositories, kept in an observable list so that observers see
 * every open and close. Opening goes through open: it reuses an instance already listed, reads the
 * file with a WptRepository or ExtendedWptRepository, forwards byte progress and errors to the
 * open progress listeners, and adds the result under the manager's monitor. openAll runs this on a
 * daemon thread. Saving and save-then-close are handed to the current RepositorySaveManager as
 * RepositorySaveOperation objects, whose completion steps switch the file or close the repository.
 */
package com.dalvinia.repository;

import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.webperfcenter.io.FileInputProgressListener;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.collections.ObservableList;

/**
 * Keeps the list of open repositories: opens, creates, saves and closes them, and tells the open
 * progress listeners how reading goes. Saves run through the save manager.
 */
public class RepositoryManager
{
	public static final String DEFAULT_REPOSITORY_NAME = "MyRecordings";

	public static RepositoryManager getInstance()
	{
		return INSTANCE;
	}

	protected RepositoryManager()
	{
	}

	/**
	 * The live list is returned, not a copy; snapshot shows how this class iterates it.
	 */
	public ObservableList<Repository> getRepositoryList()
	{
		return _repositories;
	}

	/**
	 * The open repository with the given file path, or null.
	 */
	public Repository getRepository(String path)
	{
		if (path == null)
			return null;
		// Only the absolute form is compared, as an exact string; getAbsolutePath leaves ".."
		// segments and links unresolved, so such spellings of an open file are not found.
		String wanted = new File(path).getAbsolutePath();
		for (Repository repository : snapshot())
			if (wanted.equals(repository.getFilePath()))
				return repository;
		return null;
	}

	private List<Repository> snapshot()
	{
		// The copy is made while holding the list's monitor, and callers loop over the copy, so
		// adds and removes made meanwhile do not disturb them.
		synchronized (_repositories)
		{
			return new ArrayList<Repository>(_repositories);
		}
	}

	public boolean isRepositoryOpen(String path)
	{
		return getRepository(path) != null;
	}

	public List<String> getRepositoryFilePaths()
	{
		List<String> paths = new ArrayList<String>();
		for (Repository repository : snapshot())
			paths.add(repository.getFilePath());
		return paths;
	}

	public String getDefaultRepositoryName()
	{
		return new File(getRepositoryFolder(), DEFAULT_REPOSITORY_NAME + WptRepository.FILE_EXTENSION).getAbsolutePath();
	}

	public String getDefaultExtendedRepositoryName()
	{
		return new File(getRepositoryFolder(), DEFAULT_REPOSITORY_NAME + ExtendedWptRepository.FILE_EXTENSION).getAbsolutePath();
	}

	private static File getRepositoryFolder()
	{
		return new File(SystemProperties.getWorkspaceLocation());
	}

	/**
	 * The name of a repository file without folder and extension: "/a/b/Shop.wpt" gives "Shop".
	 */
	public static String getShortName(String path)
	{
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// The test dot > 0 keeps whole a name whose only dot is its first character. The lowercase
		// startsWith test strips ".wpt", ".WPT" and any longer extension that begins with ".wpt",
		// while "Shop.txt" stays "Shop.txt".
		if (dot > 0 && name.substring(dot).toLowerCase().startsWith(WptRepository.FILE_EXTENSION))
			name = name.substring(0, dot);
		return name;
	}

	/**
	 * Opens the repository in the background; the listener is told when it is open or why it failed.
	 */
	public void openWptRepository(final String path, final OpenRepositoryListener listener)
	{
		List<String> paths = new ArrayList<String>();
		paths.add(path);
		// A single path still goes through openAll, so the result always arrives on the opener
		// thread.
		openAll(paths, listener);
	}

	/**
	 * Opens the repositories one after the other on a background thread.
	 */
	public void openAll(Collection<String> paths, final OpenRepositoryListener listener)
	{
		// The paths are copied, so later changes to the caller's collection have no effect; an
		// empty collection starts no thread and calls no listener.
		final List<String> to_open = new ArrayList<String>(paths);
		if (to_open.isEmpty())
			return;
		Thread opener = new Thread("Repository Opener")
		{
			public void run()
			{
				// done counts failures as well as successes, so with three paths and the second
				// failing, progress still goes 1/3, 2/3, 3/3.
				int done = 0;
				for (String path : to_open)
				{
					try
					{
						// create is false here, so a missing file throws IOException and is
						// reported as OPEN_FAILED instead of creating an empty repository.
						Repository repository = open(path, false);
						if (listener != null)
							listener.repositoryOpened(repository);
					}
					catch (RepositoryOpenException e)
					{
						// RepositoryOpenException is caught before the general IOException clause,
						// so its own reason, such as FUTURE_VERSION, reaches the listener.
						Debug.log.out("RepositoryManager.openAll() - " + path, e);
						if (listener != null)
							listener.repositoryOpenFailed(path, e.getReason());
					}
					catch (IOException | RuntimeException e)
					{
						Debug.log.out("RepositoryManager.openAll() - " + path, e);
						if (listener != null)
							listener.repositoryOpenFailed(path, RepositoryOpenException.OPEN_FAILED);
					}
					done++;
					for (OpenProgressListener progress : _open_listeners)
						progress.fileProgress(done, to_open.size());
				}
			}
		};
		opener.setDaemon(true);
		opener.start();
	}

	/**
	 * Opens the repository now, creating it when the file does not exist. Returns null when it
	 * cannot be read.
	 */
	public Repository openRepository(String path)
	{
		try
		{
			// Unlike openAll, this passes create as true, so a missing file yields a new empty
			// repository written to disk.
			return open(path, true);
		}
		catch (IOException | RuntimeException e)
		{
			Debug.log.out("RepositoryManager.openRepository() - " + path, e);
			return null;
		}
	}

	/**
	 * Creates a new empty repository in the file (extended for .wptx), writes it and adds it to the list.
	 */
	public Repository openNewRepository(File file)
	{
		// A repository already open for the same file is closed without saving, which discards its
		// in-memory changes, before the empty one takes its place.
		Repository open = getRepository(file.getAbsolutePath());
		if (open != null)
			closeWithoutSave(open);
		WptRepository repository = ExtendedWptRepository.isExtendedRepository(file) ? new ExtendedWptRepository(file.getAbsoluteFile())
			: new WptRepository(file.getAbsoluteFile());
		try
		{
			// A failed write is only logged; the repository is still added and returned, held in
			// memory only.
			repository.save();
		}
		catch (IOException e)
		{
			Debug.log.out("RepositoryManager.openNewRepository() - " + file, e);
		}
		_repositories.add(repository);
		return repository;
	}

	private Repository open(String path, boolean create) throws IOException
	{
		Repository open = getRepository(path);
		if (open != null)
			return open;
		final File file = new File(path).getAbsoluteFile();
		if (!file.exists())
		{
			if (!create)
				throw new IOException("No repository file " + file);
			return openNewRepository(file);
		}
		final WptRepository repository = ExtendedWptRepository.isExtendedRepository(file) ? new ExtendedWptRepository(file)
			: new WptRepository(file);
		try
		{
			// The anonymous listener passes the cumulative byte count and the file length from the
			// counting stream to every open progress listener.
			repository.open(file, new FileInputProgressListener()
			{
				public void bytesRead(int amount_read, int total_read, long total_size)
				{
					for (OpenProgressListener progress : _open_listeners)
						progress.openBytesProgress(total_read, total_size);
				}
			});
		}
		catch (IOException e)
		{
			for (OpenProgressListener progress : _open_listeners)
				progress.fileError(repository, e);
			// Listeners hear of the error first; rethrowing it lets openAll map it to a reason
			// code, or lets openRepository return null.
			throw e;
		}
		catch (ClassNotFoundException e)
		{
			// A ClassNotFoundException from deserialization is wrapped as OPEN_FAILED, so callers
			// handle a single exception family.
			RepositoryOpenException failure = new RepositoryOpenException(RepositoryOpenException.OPEN_FAILED, e);
			for (OpenProgressListener progress : _open_listeners)
				progress.fileError(repository, failure);
			throw failure;
		}
		// Two opens of the same path may read the file in parallel. The recheck and add under the
		// manager's monitor let the first one reach the list, and a later one returns that listed
		// instance and drops its own copy.
		synchronized (this)
		{
			open = getRepository(path);
			if (open != null)
				return open;
			_repositories.add(repository);
		}
		return repository;
	}

	/**
	 * Takes the repository out of the list; unsaved changes are dropped.
	 */
	public void closeWithoutSave(Repository repository)
	{
		// Removing fires the list's observers; only a WptRepository is also flagged as closed.
		_repositories.remove(repository);
		if (repository instanceof WptRepository)
			((WptRepository) repository).setClosed(true);
	}

	/**
	 * Saves the repository if it may be written, then closes it.
	 */
	public void closeWptRepository(Repository repository)
	{
		// A writable repository stays listed until its save finishes, after which
		// CloseRepositoryOperation closes it on the saver thread; a read-only one is closed at
		// once without writing.
		if (repository.isWriteEnabled())
			getSaveManager().scheduleSave(RepositorySaveOperation.createSaveOperation(repository, null, new CloseRepositoryOperation(), null));
		else
			closeWithoutSave(repository);
	}

	/**
	 * Closes every repository, first saving those that are saved on shutdown.
	 */
	public void close()
	{
		ConcurrentLinkedQueue<RepositorySaveOperation> saves = new ConcurrentLinkedQueue<RepositorySaveOperation>();
		for (Repository repository : snapshot())
		{
			// Writable repositories are saved, except a WptRepository whose save-on-shutdown flag,
			// true by default, was cleared; all others are closed unsaved right away.
			boolean save = repository.isWriteEnabled()
				&& (!(repository instanceof WptRepository) || ((WptRepository) repository).isSaveOnShutdownClose());
			if (save)
				saves.add(RepositorySaveOperation.createSaveOperation(repository, null, new CloseRepositoryOperation(), null));
			else
				closeWithoutSave(repository);
		}
		// closeAll runs on this thread and returns after every queued save; its close step runs
		// even when a save failed.
		if (!saves.isEmpty())
			getSaveManager().closeAll(saves);
	}

	public void saveRepository(Repository repository)
	{
		getSaveManager().scheduleSave(RepositorySaveOperation.createSaveOperation(repository, null, null, null));
	}

	public void saveWptRepository(WptRepository repository)
	{
		saveRepository(repository);
	}

	/**
	 * Saves the repository to another file, which becomes its file once saved.
	 */
	public void saveWptRepository(WptRepository repository, final File destination)
	{
		getSaveManager().scheduleSave(RepositorySaveOperation.createSaveOperation(repository, destination,
			new RepositorySaveCompletionOperation()
			{
				// The saver created by initializeSaver calls this only when performSave returned.
				// Only then does the repository adopt the new file and have its read-only flag
				// cleared.
				public void repositorySaved(Repository saved)
				{
					saved.setSource(destination);
					saved.setReadOnly(false);
					notifyRepositoryStateChanged(saved);
				}
			}, null));
	}

	/**
	 * Takes the repository out of the list and puts it back, so the list's observers see its new state.
	 */
	public void notifyRepositoryStateChanged(Repository repository)
	{
		synchronized (this)
		{
			// The membership check runs under the manager's monitor. Removing and re-adding then
			// fire a remove event and an add event, and move the repository to the end of the
			// list.
			if (!_repositories.contains(repository))
				return;
		}
		_repositories.remove(repository);
		_repositories.add(repository);
	}

	public RepositorySaveManager getSaveManager()
	{
		return _save_manager;
	}

	/**
	 * Replaces the save manager; the save listeners already added move to the new one.
	 */
	public void initializeSaveManager(RepositorySaveManager save_manager)
	{
		RepositorySaveManager old = _save_manager;
		_save_manager = save_manager;
		// getSaveListeners returns the old manager's copy-on-write list, so removing from it
		// during this loop is allowed; operations already queued on the old manager stay there.
		for (RepositorySaveListener listener : old.getSaveListeners())
		{
			old.removeSaveListener(listener);
			save_manager.addSaveListener(listener);
		}
	}

	public void addOpenProgressListener(OpenProgressListener listener)
	{
		_open_listeners.add(listener);
	}

	public void removeOpenProgressListener(OpenProgressListener listener)
	{
		_open_listeners.remove(listener);
	}

	public void addSaveProgressListener(RepositorySaveListener listener)
	{
		getSaveManager().addSaveListener(listener);
	}

	public void removeSaveProgressListener(RepositorySaveListener listener)
	{
		getSaveManager().removeSaveListener(listener);
	}

	private static final RepositoryManager INSTANCE = new RepositoryManager();

	private final ObservableList<Repository> _repositories = new ObservableList<Repository>();
	/**
	 * Copy-on-write, so listeners may be added or removed while the opener thread iterates over
	 * them.
	 */
	private final List<OpenProgressListener> _open_listeners = new CopyOnWriteArrayList<OpenProgressListener>();
	/**
	 * Volatile, so a manager set by initializeSaveManager is seen by the threads that schedule
	 * saves.
	 */
	private volatile RepositorySaveManager _save_manager = new RepositorySaveManager();
}

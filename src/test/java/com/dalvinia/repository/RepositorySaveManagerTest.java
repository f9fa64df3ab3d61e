package com.dalvinia.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositorySaveManagerTest
{
	@TempDir
	Path _dir;

	@Test
	void scheduledSaveWritesTheFileThenRunsItsCompletion() throws Exception
	{
		File file = _dir.resolve("Saved.wpt").toFile();
		WptRepository repository = new WptRepository(file);
		RepositorySaveManager manager = new RepositorySaveManager();
		final AtomicInteger started = new AtomicInteger();
		manager.addSaveListener(new RepositorySaveListener()
		{
			public void saveScheduled(int repositories)
			{
			}

			public void saveStarted(Repository repo)
			{
				started.incrementAndGet();
			}

			public void saveCompleted(int remaining)
			{
			}
		});
		final CountDownLatch saved = new CountDownLatch(1);
		manager.scheduleSave(RepositorySaveOperation.createSaveOperation(repository, null, new RepositorySaveCompletionOperation()
		{
			public void repositorySaved(Repository repo)
			{
				saved.countDown();
			}
		}, null));

		assertTrue(saved.await(10, TimeUnit.SECONDS));
		assertTrue(file.exists());
		assertEquals(1, started.get());
	}

	@Test
	void shortNameDropsFolderAndExtension()
	{
		assertEquals("Shop", RepositoryManager.getShortName("/a/b/Shop.wpt"));
		assertEquals("Shop", RepositoryManager.getShortName("Shop.wptx"));
		assertEquals("notes.txt", RepositoryManager.getShortName("/a/notes.txt"));
	}
}

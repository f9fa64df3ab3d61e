/*
 * Checks that repositories reach disk through the asynchronous save manager, and that a failing
 * completion callback does not block later saves. Each test waits on a latch that a completion
 * counts down, then checks the outcome.
 */
package com.dalvinia.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webperfcenter.trainer.model.HTTPTestCase;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositorySaveManagerTest
{
	@TempDir
	Path _dir;

	@Test
	void savingARepositoryWritesItsTestcasesThroughTheSaveManager() throws Exception
	{
		File file = _dir.resolve("Shop.wpt").toFile();
		WptRepository repository = new WptRepository(file);
		repository.addTestcase(new HTTPTestCase("Checkout"));
		// Saving runs asynchronously, so the test waits for the listener's saveCompleted before
		// reopening the file.
		final CountDownLatch saved = new CountDownLatch(1);
		RepositorySaveListener listener = new RepositorySaveListener()
		{
			public void saveScheduled(int repositories)
			{
			}

			public void saveStarted(Repository repo)
			{
			}

			public void saveCompleted(int remaining)
			{
				saved.countDown();
			}
		};
		// The manager is a shared singleton, so the listener is removed in finally to keep it from
		// outliving this test.
		RepositoryManager manager = RepositoryManager.getInstance();
		manager.addSaveProgressListener(listener);
		try
		{
			// as the navigator's Save action saves each selected repository
			manager.saveWptRepository(repository);
			// The wait is bounded at ten seconds; false here means saveCompleted never ran.
			assertTrue(saved.await(10, TimeUnit.SECONDS));
		}
		finally
		{
			manager.removeSaveProgressListener(listener);
		}
		// Reading back takes two steps: openExistingRepository gives the repository object for the
		// file, and open loads its contents.
		WptRepository back = WptRepository.openExistingRepository(file);
		back.open(file, null);
		assertEquals(1, back.getTestcaseList().size());
		assertNotNull(back.getTestCase("Checkout"));
		// The short name is the file name without its .wpt extension.
		assertEquals("Shop", back.getShortName());
	}

	@Test
	void aSaveWhoseCompletionFailsDoesNotStopTheNextSave() throws Exception
	{
		WptRepository repository = new WptRepository(_dir.resolve("Shop.wpt").toFile());
		final CountDownLatch saved = new CountDownLatch(1);
		// A fresh manager rather than the singleton, so the throwing completion can affect only
		// this test.
		RepositorySaveManager manager = new RepositorySaveManager();
		manager.scheduleSave(RepositorySaveOperation.createSaveOperation(repository, null, new RepositorySaveCompletionOperation()
		{
			public void repositorySaved(Repository repo)
			{
				// The exception escapes into the manager's own processing, yet the second save
				// must still complete.
				throw new IllegalStateException("completion failed");
			}
		}, null));
		manager.scheduleSave(RepositorySaveOperation.createSaveOperation(repository, null, new RepositorySaveCompletionOperation()
		{
			public void repositorySaved(Repository repo)
			{
				saved.countDown();
			}
		}, null));
		// Only the second completion counts down, so reaching zero proves the queue went on past
		// the failure.
		assertTrue(saved.await(10, TimeUnit.SECONDS));
	}
}

/*
 * Opens a new repository through the shared RepositoryManager in a temporary directory and marks
 * it read-only. A RepositorySelectionPage that needs a writable repository is then pointed at the
 * repository's file. loadSelectedRepository must refuse it and set an error message, and must
 * refuse again on a second call with the same name. The repository is closed without saving in
 * finally.
 */
package com.dalvinia.plugin.wpicore.wizards;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Path;

import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositorySelectionPageTest
{
	@TempDir
	Path _dir;

	@Test
	void anOpenReadOnlyRepositoryIsRefusedEachTimeThePageIsLeftForward()
	{
		RepositoryManager manager = RepositoryManager.getInstance();
		Repository repository = manager.openNewRepository(new File(_dir.toFile(), "Shop.wpt"));
		// as when an older repository is opened read-only
		repository.setReadOnly(true);
		try
		{
			// as the bandwidth test wizard asks for a repository to add its test to
			RepositorySelectionPage page = new RepositorySelectionPage("repoSelect", null);
			page.setNeedWritableRepository(true);
			page.setFileName(repository.getFilePath());

			assertFalse(page.loadSelectedRepository());
			assertNotNull(page.getErrorMessage());
			// A second attempt on the unchanged file name must be refused as well.
			assertFalse(page.loadSelectedRepository(), "Next pressed again on the same name");
		}
		finally
		{
			// The repository stays registered in the shared manager until closed here, whether or
			// not the asserts pass.
			manager.closeWithoutSave(repository);
		}
	}
}

/*
 * Saves a one-testcase repository, then blocks the conversion's output path and leaves a backup
 * file in the way. The upgrade job is then run with no backup. It must end as cancelled, and the
 * original file must be byte-for-byte what was saved.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvinia.repository.WptRepository;
import com.webperfcenter.trainer.model.HTTPTestCase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtendedRepositoryUpgradeJobTest
{
	@TempDir
	Path _dir;

	@Test
	void failedConversionWithoutBackupLeavesTheOriginalInPlace() throws Exception
	{
		File original = _dir.resolve("Shop.wpt").toFile();
		WptRepository repository = new WptRepository(original);
		repository.addTestcase(new HTTPTestCase("Login"));
		repository.save();
		// The saved bytes are kept so that the file after the failed run can be compared with them
		// exactly.
		byte[] saved = Files.readAllBytes(original.toPath());
		// a backup left by an earlier conversion, and a folder where the converted file would go
		Files.writeString(_dir.resolve("Shop.wpt.bak"), "older");
		// A non-empty directory where the converted file would be written stops the conversion
		// from creating that file.
		Files.createDirectories(_dir.resolve("Shop.wptx").resolve("taken"));

		IStatus status = new ExtendedRepositoryUpgradeJob(repository, null, false).run(new NullProgressMonitor());

		assertEquals(IStatus.CANCEL, status.getSeverity());
		// The original file must be unchanged after the cancel.
		assertArrayEquals(saved, Files.readAllBytes(original.toPath()));
	}
}

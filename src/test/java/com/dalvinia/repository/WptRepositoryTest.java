/*
 * Checks how WptRepository opens files and what it refuses. An extended repository saved to its
 * upgrade file must read back as an ExtendedWptRepository with its testcase. A file with a newer
 * format version and a file that is not a repository must fail with different reasons. A
 * well-formed header followed by a serialized foreign class must fail with InvalidClassException.
 * Saving a repository that has no file must throw IOException. The hand-built files use the layout
 * the reader expects: a gzip stream holding the magic string, the format version, then Java
 * serialization.
 */
package com.dalvinia.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.webperfcenter.trainer.model.HTTPTestCase;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WptRepositoryTest
{
	@TempDir
	Path _dir;

	/**
	 * Opening takes two steps: openExistingRepository chooses the repository for the file, then
	 * open loads its content.
	 */
	private static WptRepository read(File file) throws Exception
	{
		WptRepository repository = WptRepository.openExistingRepository(file);
		repository.open(file, null);
		return repository;
	}

	@Test
	void extendedRepositoryReadsBackFromItsItemStorage() throws Exception
	{
		// For a Shop.wpt path the upgrade file is Shop.wptx, as the next assertion checks.
		File file = ExtendedWptRepository.getUpgradeFile(_dir.resolve("Shop.wpt").toFile());
		assertEquals("Shop.wptx", file.getName());
		ExtendedWptRepository repository = new ExtendedWptRepository(file);
		repository.addTestcase(new HTTPTestCase("Login"));
		repository.save();

		// The reader has to pick the extended class from the file itself.
		WptRepository back = read(file);
		assertTrue(back instanceof ExtendedWptRepository);
		assertNotNull(back.getTestCase("Login"));
	}

	@Test
	void newerOrForeignFilesAreRefusedWithTheirReason() throws Exception
	{
		File future = _dir.resolve("future.wpt").toFile();
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(future))))
		{
			out.writeUTF(WptRepository.MAGIC);
			// The header is valid except for a version one above FORMAT_VERSION.
			out.writeInt(WptRepository.FORMAT_VERSION + 1);
		}
		RepositoryOpenException newer = assertThrows(RepositoryOpenException.class, () -> read(future));
		assertEquals(RepositoryOpenException.FUTURE_VERSION, newer.getReason());

		File foreign = _dir.resolve("foreign.wpt").toFile();
		// Plain text that is not gzip must fail with the general OPEN_FAILED reason, not the
		// version reason.
		Files.write(foreign.toPath(), "not a repository".getBytes());
		RepositoryOpenException other = assertThrows(RepositoryOpenException.class, () -> read(foreign));
		assertEquals(RepositoryOpenException.OPEN_FAILED, other.getReason());
	}

	@Test
	void aRepositoryFileHoldingAForeignClassIsRefused() throws Exception
	{
		File file = _dir.resolve("foreign-class.wpt").toFile();
		try (DataOutputStream header = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file))))
		{
			header.writeUTF(WptRepository.MAGIC);
			header.writeInt(WptRepository.FORMAT_VERSION);
			// The object stream follows the header inside the same gzip stream, where the reader
			// expects the repository content.
			ObjectOutputStream out = new ObjectOutputStream(header);
			// A list holding an ImmutablePair; reading must stop at the pair's class with
			// InvalidClassException.
			out.writeObject(new ArrayList<Object>(List.of(ImmutablePair.of("a", "b"))));
			out.flush();
		}
		assertThrows(InvalidClassException.class, () -> read(file));
	}

	@Test
	void saveWithoutFileFails()
	{
		// The no-argument constructor gives a repository with no file to save to.
		assertThrows(IOException.class, () -> new WptRepository().save());
	}
}

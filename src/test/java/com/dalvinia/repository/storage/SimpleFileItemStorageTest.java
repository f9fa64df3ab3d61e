/*
 * Saves an extended repository whose testcase holds a page with a failed transaction. The
 * transaction's Error wraps an SSLHandshakeException, and reading the repository back must keep
 * that exception's class. Then SimpleFileItemStorage writes an ImmutablePair as a zip entry.
 * readItem must refuse that entry with InvalidClassException.
 */
package com.dalvinia.repository.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Error;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.nio.file.Path;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleFileItemStorageTest
{
	@TempDir
	Path _dir;

	@Test
	void anExtendedRepositoryReadsBackWithItsErrorsButAForeignItemIsRefused() throws Exception
	{
		File file = _dir.resolve("Shop.wptx").toFile();
		ExtendedWptRepository repository = new ExtendedWptRepository(file);
		HTTPTestCase testcase = new HTTPTestCase("Login");
		HttpTransaction failed = new HttpTransaction(HttpRequestFactory.createGET("https://shop/login"), null, true);
		SSLHandshakeException cause = new SSLHandshakeException("handshake failed");
		// The Error carries the cause's message, its toString and the cause itself, which is what
		// must survive the round trip.
		failed.setError(new Error(cause.getMessage(), cause.toString(), cause));
		testcase.add(new WebPage(failed));
		repository.addTestcase(testcase);
		repository.save();

		WptRepository back = WptRepository.openExistingRepository(file);
		back.open(file, null);
		Error error = back.getTestCase("Login").getPage(0).getTransaction(0).getError();
		// The exception must come back as an SSLHandshakeException object, not only as text.
		assertTrue(error.getException() instanceof SSLHandshakeException);

		SimpleFileItemStorage storage = new SimpleFileItemStorage();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// try-with-resources closes the zip, finishing the archive before its bytes are read back.
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			storage.writeItem(zip, "items", ImmutablePair.of("a", "b"));
		}
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// readItem reads the current entry, so the stream is first moved to the "items" entry.
		assertEquals("items", zip.getNextEntry().getName());
		assertThrows(InvalidClassException.class, () -> storage.readItem(zip));
	}
}

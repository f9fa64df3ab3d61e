/*
 * Checks that a logged line with its exception is written to the file, and that the session copy
 * matches the file's contents exactly.
 */
package com.webperfcenter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileAndConsoleLoggerTest {
	@TempDir
	Path _folder;

	@Test
	void lineGoesToTheFileAndTheSessionCopy() throws Exception {
		// The logs folder does not exist yet, so the logger must create it before writing.
		File file = _folder.resolve("logs/diagnostic.log").toFile();
		FileAndConsoleLogger log = new FileAndConsoleLogger(file);
		log.out("first line", new IllegalStateException("boom"));
		String written = new String(Files.readAllBytes(file.toPath()));
		assertTrue(written.contains("first line") && written.contains("IllegalStateException: boom"));
		StringBuilder copy = new StringBuilder();
		log.copyLogContents(copy);
		assertEquals(written, copy.toString());
	}
}

/*
 * Checks that ServerCertificateManager's recording certificate authority follows the
 * wpicore.workspace property. Each workspace folder gets its own authority stored as
 * recording-ca/ca.p12, and returning to a folder reads back the same certificate instead of making
 * a new one.
 */
package com.webperfcenter.net.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerCertificateManagerTest {

	@TempDir
	Path _first;
	@TempDir
	Path _second;
	/**
	 * Captured when the test instance is built, before the test changes the property.
	 */
	private final String _workspace = System.getProperty("wpicore.workspace");

	@AfterEach
	void restore() {
		if (_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _workspace);
	}

	@Test
	void theAuthorityIsKeptInTheWorkspaceFolderAndReadBack() throws Exception {
		ServerCertificateManager manager = ServerCertificateManager.getInstance();
		System.setProperty("wpicore.workspace", _first.toString());
		X509Certificate first = manager.getCACertificate();
		assertTrue(new File(_first.toFile(), "recording-ca/ca.p12").isFile());
		assertTrue(manager.getCACertificateFile().getPath().startsWith(_first.toString()));

		System.setProperty("wpicore.workspace", _second.toString());
		// The same singleton is used throughout, so a different certificate here shows the
		// workspace is looked up again on each call rather than the first authority being kept.
		assertNotEquals(first, manager.getCACertificate());
		System.setProperty("wpicore.workspace", _first.toString());
		assertEquals(first, manager.getCACertificate());
	}
}

/*
 * Reads and updates a key store file of trusted certificates. Every call loads the file afresh
 * through load(), so no key store is kept between calls and changes to the file made elsewhere are
 * seen. addCertificate writes the whole store back after adding one entry, using the same type and
 * password that load() reads with.
 */
package com.webperfcenter.net.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * A store of trusted root certificates kept in a key store file (a browser's or the system's).
 */
public class SystemCertificateStore {

	public SystemCertificateStore(File file, String type, char[] password) {
		_file = file;
		_type = type;
		_password = password;
	}

	private KeyStore load() throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance(_type);
		// A missing file gives an empty store of the type, so the first addCertificate creates the
		// file.
		if (_file.isFile()) {
			try (InputStream in = new FileInputStream(_file)) {
				store.load(in, _password);
			}
		} else {
			store.load(null, _password);
		}
		return store;
	}

	/** True when the store trusts this very certificate. */
	public boolean containsCertificate(X509Certificate cert) throws IOException, GeneralSecurityException {
		KeyStore store = load();
		for (String alias : Collections.list(store.aliases())) {
			Certificate trusted = store.getCertificate(alias);
			// Matches by Certificate.equals and not by alias, so the certificate is found whatever
			// name it was stored under.
			if (trusted != null && trusted.equals(cert))
				return true;
		}
		return false;
	}

	/** Adds the certificate as trusted (under its subject's name) and writes the store. */
	public void addCertificate(X509Certificate cert) throws IOException, GeneralSecurityException {
		KeyStore store = load();
		// The alias is the subject's distinguished name, so a second certificate with the same
		// subject replaces the first.
		store.setCertificateEntry(cert.getSubjectX500Principal().getName(), cert);
		File folder = _file.getAbsoluteFile().getParentFile();
		if (folder != null && !folder.isDirectory() && !folder.mkdirs())
			throw new IOException("unable to create " + folder);
		try (OutputStream out = new FileOutputStream(_file)) {
			store.store(out, _password);
		}
	}

	private final File _file;
	private final String _type;
	private final char[] _password;
}

/*
 * Hashes a file's bytes in 64 KB chunks into one reused digest and returns the result as lowercase
 * hex.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes checksums (SHA-256, as hex) of file contents.
 */
public class FileChecksumGenerator {
	private static final String ALGORITHM = "SHA-256";

	private final MessageDigest _digest;
	private final byte[] _buffer = new byte[64 * 1024];

	public FileChecksumGenerator() {
		try {
			_digest = MessageDigest.getInstance(ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Synchronized because the digest and buffer are shared. The reset clears any input left by an
	 * earlier call that failed mid-read.
	 */
	public synchronized String checksum(File file) throws IOException {
		_digest.reset();
		try (InputStream in = new FileInputStream(file)) {
			for (int n = in.read(_buffer); n >= 0; n = in.read(_buffer))
				_digest.update(_buffer, 0, n);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : _digest.digest())
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}

/*
 * Seals a label and a secret into one text and opens it again. encryptCredentials writes both
 * strings with writeUTF and encrypts them with AES-GCM. The key comes from key, which runs PBKDF2
 * over machineIdentity and a fresh random salt. The salt, nonce and sealed bytes are then joined.
 * decryptCredentials splits them in the same order, derives the same key and reads the two strings
 * back. No state is shared between calls: the key depends only on the salt stored in the text and
 * on the user, system and host values read at call time.
 */
package com.webperfcenter.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts credentials (a label and a secret) for storing on this machine, with AES-GCM under a key
 * derived from the user and the machine, so a copy taken to another machine or user can't be
 * read. The result is {@link #PREFIX} followed by the salt, the nonce and the cipher text in
 * Base64.
 */
public class CredentialEncryptor {
	public static final String PREFIX = "enc1:";

	private static final int SALT_LENGTH = 16;
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final int KEY_BITS = 256;
	private static final int ITERATIONS = 65536;

	private CredentialEncryptor() {
	}

	/**
	 * @return whether the text has the form of encrypted credentials.
	 */
	public static boolean isEncrypted(String text) {
		// A text that is the prefix alone counts as not encrypted, since it holds no payload.
		return text != null && text.startsWith(PREFIX) && text.length() > PREFIX.length();
	}

	public static String encryptCredentials(String label, String secret) throws GeneralSecurityException, IOException {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(plain);
		// writeUTF stores each string after a two-byte length, so readUTF reads them back in this
		// order. A null label or secret throws NullPointerException here, and a string whose
		// modified UTF-8 form is over 65535 bytes throws UTFDataFormatException.
		out.writeUTF(label);
		out.writeUTF(secret);
		out.flush();
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[SALT_LENGTH];
		byte[] nonce = new byte[NONCE_LENGTH];
		// A new salt on every call gives each text its own key, and a new nonce is drawn with it.
		random.nextBytes(salt);
		random.nextBytes(nonce);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(salt), new GCMParameterSpec(TAG_BITS, nonce));
		// The sealed bytes are the cipher text followed by the 16-byte tag (TAG_BITS / 8).
		byte[] sealed = cipher.doFinal(plain.toByteArray());
		// Layout: 16 bytes of salt, 12 bytes of nonce, then the sealed bytes; decryptCredentials
		// reads the same offsets.
		ByteBuffer all = ByteBuffer.allocate(salt.length + nonce.length + sealed.length);
		all.put(salt).put(nonce).put(sealed);
		return PREFIX + Base64.getEncoder().encodeToString(all.array());
	}

	/**
	 * @return the label and the secret.
	 * @throws GeneralSecurityException when the text was encrypted elsewhere or was changed.
	 */
	public static String[] decryptCredentials(String text) throws GeneralSecurityException, IOException {
		if (!isEncrypted(text))
			throw new GeneralSecurityException("not encrypted credentials");
		// A payload that is not valid Base64 throws IllegalArgumentException, not
		// GeneralSecurityException.
		byte[] all = Base64.getDecoder().decode(text.substring(PREFIX.length()));
		// Only the salt and nonce lengths are checked here; a sealed part shorter than the tag
		// makes doFinal throw instead.
		if (all.length < SALT_LENGTH + NONCE_LENGTH)
			throw new GeneralSecurityException("truncated credentials");
		ByteBuffer buffer = ByteBuffer.wrap(all);
		byte[] salt = new byte[SALT_LENGTH];
		byte[] nonce = new byte[NONCE_LENGTH];
		buffer.get(salt).get(nonce);
		byte[] sealed = new byte[buffer.remaining()];
		buffer.get(sealed);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(salt), new GCMParameterSpec(TAG_BITS, nonce));
		// doFinal checks the tag and throws AEADBadTagException, a GeneralSecurityException, when
		// the key or any byte differs, so readUTF only sees bytes that passed that check.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(cipher.doFinal(sealed)));
		return new String[] { in.readUTF(), in.readUTF() };
	}

	private static SecretKeySpec key(byte[] salt) throws GeneralSecurityException {
		// The machine identity is the password and the stored salt is the salt. 65536 rounds of
		// PBKDF2 with HMAC-SHA256 give a 256-bit AES key, so the same salt with the same identity
		// always yields the same key.
		PBEKeySpec spec = new PBEKeySpec(machineIdentity().toCharArray(), salt, ITERATIONS, KEY_BITS);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		return new SecretKeySpec(key, "AES");
	}

	private static String machineIdentity() {
		String host;
		try {
			// If the host name can't be looked up, the host part of the identity is left empty and
			// the other parts are still used.
			host = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			host = "";
		}
		// The parts are joined with NUL characters so that user "ab" with home "c" and user "a"
		// with home "bc" give different identities. A missing property joins as the text "null".
		return System.getProperty("user.name") + '\0' + System.getProperty("user.home") + '\0'
				+ System.getProperty("os.name") + '\0' + host;
	}
}

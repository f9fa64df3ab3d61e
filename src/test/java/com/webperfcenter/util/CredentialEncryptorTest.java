package com.webperfcenter.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class CredentialEncryptorTest {
	@Test
	void credentialsAreReadBackAndTamperingIsDetected() throws Exception {
		String encrypted = CredentialEncryptor.encryptCredentials("laptop", "secret-token");
		assertTrue(CredentialEncryptor.isEncrypted(encrypted));
		assertFalse(encrypted.contains("secret-token"));
		assertArrayEquals(new String[] { "laptop", "secret-token" }, CredentialEncryptor.decryptCredentials(encrypted));
		char last = encrypted.charAt(encrypted.length() - 3);
		String tampered = encrypted.substring(0, encrypted.length() - 3) + (last == 'A' ? 'B' : 'A') + encrypted.substring(encrypted.length() - 2);
		assertThrows(GeneralSecurityException.class, () -> CredentialEncryptor.decryptCredentials(tampered));
		assertFalse(CredentialEncryptor.isEncrypted("plain"));
	}
}

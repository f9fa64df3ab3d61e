/*
 * verify is the only entry point. It splits the text at the last signature field, loads the public
 * key from the class path on every call, and checks the signature over the UTF-8 bytes of
 * everything before the field. Every failure throws a LicenseException with one of two text keys,
 * and success simply returns.
 */
package com.dalvinia.privilege;

import com.webperfcenter.util.TextFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks the signature of a licence text: the last line {@code signature=<base64>} signs (SHA256
 * with RSA) every line before it. The maker's public key is read from the resource
 * {@value #PUBLIC_KEY_RESOURCE}, which this project does not hold; without it no licence can be
 * verified, and every licence is refused.
 */
final class LicenseVerifier {

	static final String PUBLIC_KEY_RESOURCE = "/com/dalvinia/privilege/license-verification-key.der";
	private static final String SIGNATURE_FIELD = "signature=";

	private LicenseVerifier() {
	}

	static void verify(String text) throws LicenseException {
		int at = text.lastIndexOf(SIGNATURE_FIELD);
		// The field must start a line: either at the very start, or after a newline; e.g.
		// "x=1\nsignature=AB" is accepted, while "mysignature=AB" is refused as unsigned.
		if (at < 0 || (at > 0 && text.charAt(at - 1) != '\n'))
			throw new LicenseException(TextFactory.getText("PrivilegeSet.unsigned"));
		// The signed part keeps the newline before the field, so the signature must cover it as
		// well.
		String signed = text.substring(0, at);
		PublicKey key = loadPublicKey();
		try {
			// trim drops surrounding whitespace such as a final newline; other characters that
			// aren't base64 make the decoder throw IllegalArgumentException, caught below.
			byte[] signature = Base64.getDecoder().decode(text.substring(at + SIGNATURE_FIELD.length()).trim());
			Signature check = Signature.getInstance("SHA256withRSA");
			check.initVerify(key);
			check.update(signed.getBytes(StandardCharsets.UTF_8));
			if (check.verify(signature))
				return;
		}
		catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new LicenseException(TextFactory.getText("PrivilegeSet.not_verified"), e);
		}
		// A well-formed signature that doesn't match ends up here.
		throw new LicenseException(TextFactory.getText("PrivilegeSet.not_verified"));
	}

	private static PublicKey loadPublicKey() throws LicenseException {
		try (InputStream in = LicenseVerifier.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
			if (in == null)
				throw new LicenseException(TextFactory.getText("PrivilegeSet.not_verified"));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			// The whole resource is read into memory, then decoded as an X.509-encoded RSA public
			// key.
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes.toByteArray()));
		}
		catch (IOException | GeneralSecurityException e) {
			throw new LicenseException(TextFactory.getText("PrivilegeSet.not_verified"), e);
		}
	}
}

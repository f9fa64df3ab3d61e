/*
 * Gives this installation a lasting random UUID, kept as text in a file in the preferences folder:
 * the first call writes it, and later calls read it back.
 */
package com.dalvinia.privilege;

import com.webperfcenter.io.WPTFileUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/** The identifier of this user's installation, recorded once in the settings. */
public class UserIdentifier {

	private static final String FILE_NAME = "license-user.id";

	private UserIdentifier() {
	}

	/**
	 * Synchronized so two threads of this program can't both find no file and write different
	 * identifiers; an unreadable or malformed file, or a failed write, becomes an
	 * IdentifierLookupException naming the file.
	 */
	public static synchronized UUID getUserLicenseId() throws IdentifierLookupException {
		File file = new File(WPTFileUtilities.PREFS_FOLDER_PATH.getFile(), FILE_NAME);
		try {
			if (file.exists())
				return UUID.fromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
			UUID id = UUID.randomUUID();
			Files.createDirectories(file.getParentFile().toPath());
			Files.write(file.toPath(), id.toString().getBytes(StandardCharsets.UTF_8));
			return id;
		}
		catch (IOException | IllegalArgumentException e) {
			throw new IdentifierLookupException(file.toString(), e);
		}
	}
}

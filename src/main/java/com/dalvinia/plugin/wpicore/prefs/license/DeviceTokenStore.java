package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.io.WPTFileUtilities;
import com.webperfcenter.util.CredentialEncryptor;
import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Encrypted on-disk store for the portal device token.
 *
 * <p>The token is encrypted with {@link CredentialEncryptor}, with the device label in the first
 * credential slot and the token in the second.
 *
 * <p>Storage location: the Workbench preferences folder
 * ({@link WPTFileUtilities#PREFS_FOLDER_PATH}), file {@code portal-device-token.enc}.
 */
public class DeviceTokenStore
{
    /** File name of the encrypted device-token store under the Workbench preferences folder. */
    static final String TOKEN_FILE_NAME = "portal-device-token.enc";

    /** Label used when a caller does not supply a device label. */
    private static final String DEFAULT_DEVICE_LABEL = "device";

    public DeviceTokenStore() {
    }

    /**
     * Reads and decrypts the stored device token.
     *
     * @return the token, or {@code null} when no token is stored (file absent, not in the encrypted
     *         format, empty, or decryption fails).
     */
    public synchronized String getToken() {
        File file = tokenFile();
        if(!file.exists()) {
            return null;
        }

        try {
            // Surrounding whitespace is trimmed before the format check and the decryption.
            String encrypted = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            if(!CredentialEncryptor.isEncrypted(encrypted)) {
                Debug.log.out("DeviceTokenStore.getToken - token file is not in the expected encrypted format; ignoring");
                return null;
            }

            String[] parts = CredentialEncryptor.decryptCredentials(encrypted);
            // Exactly two parts are expected, label first and token second. Any other shape, or an
            // empty token, reads as no token.
            if(parts.length != 2 || parts[1] == null || parts[1].isEmpty()) {
                return null;
            }
            return parts[1];
        }
        catch(Exception ex) {
            // Treat an undecryptable file as "no token" so the user signs in again.
            Debug.log.out("DeviceTokenStore.getToken - unable to decrypt device token (machine configuration may have changed); re-sign-in required");
            return null;
        }
    }

    /** Whether a decryptable token is currently stored. */
    public synchronized boolean hasToken() {
        // Calls getToken while holding this monitor. Java monitors are re-entrant, so this does
        // not block itself.
        return getToken() != null;
    }

    /**
     * Encrypts and persists the device token, replacing any existing store.
     *
     * @param token       device-linked token (required, non-empty)
     * @param deviceLabel optional label for the registered device (may be {@code null})
     */
    public synchronized void storeToken(String token, String deviceLabel) throws IOException {
        // Rejected before anything is written, so an existing token file stays untouched.
        if(token == null || token.isEmpty()) {
            throw new IllegalArgumentException("token");
        }

        // A null or empty label is stored as "device".
        String label = (deviceLabel == null || deviceLabel.isEmpty()) ? DEFAULT_DEVICE_LABEL : deviceLabel;

        try {
            String encrypted = CredentialEncryptor.encryptCredentials(label, token);

            File target = tokenFile();
            File parent = target.getParentFile();
            // Creates the preferences folder if needed. If it cannot be created, the result is an
            // IOException.
            if(parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Unable to create preferences directory: " + parent.getAbsolutePath());
            }

            // Write to a sibling temp file and atomically move so a crash mid-write can't leave a
            // truncated (un-decryptable) token file.
            File temp = File.createTempFile("portal-device-token", ".tmp", parent);
            Files.write(temp.toPath(), encrypted.getBytes(StandardCharsets.UTF_8));
            // A file system that cannot move atomically throws AtomicMoveNotSupportedException, an
            // IOException that propagates unchanged.
            Files.move(temp.toPath(),
                       target.toPath(),
                       StandardCopyOption.REPLACE_EXISTING,
                       StandardCopyOption.ATOMIC_MOVE);

            Debug.log.out("DeviceTokenStore.storeToken - stored encrypted device token at " + target.getAbsolutePath());
        }
        catch(IOException ioe) {
            throw ioe;
        }
        catch(Exception ex) {
            throw new IOException("Unable to encrypt device token", ex);
        }
    }

    /** Removes the stored device token (no-op when already absent). */
    public synchronized void clearToken() {
        File file = tokenFile();
        // A failed delete is only logged. The file stays, and getToken will still return the
        // token.
        if(file.exists() && !file.delete()) {
            Debug.log.out("DeviceTokenStore.clearToken - unable to delete device token file " + file.getAbsolutePath());
        }
    }

    private File tokenFile() {
        // The path is rebuilt from PREFS_FOLDER_PATH on every call.
        return new File(WPTFileUtilities.PREFS_FOLDER_PATH.getFile(), TOKEN_FILE_NAME);
    }
}

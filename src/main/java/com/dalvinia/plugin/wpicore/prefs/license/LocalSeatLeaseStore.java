package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.io.WPTFileUtilities;
import com.webperfcenter.util.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Persists the most recently acquired portal seat lease id in the preferences
 * folder so that it can be recovered after a client crash.
 */
public class LocalSeatLeaseStore
{
    static final String LEASE_FILE_NAME = "portal-seat-lease.id";

    /**
     * Static, so all instances in this process share one lock whatever their directory. It does
     * not guard against other processes.
     */
    private static final Object LOCK = new Object();

    private final File _dir;

    public LocalSeatLeaseStore()
    {
        this(WPTFileUtilities.PREFS_FOLDER_PATH.getFile());
    }

    public LocalSeatLeaseStore(File dir)
    {
        _dir = dir;
    }

    /**
     * Stores the lease id (replacing any previous one). A null/empty id is a no-op.
     * The id is written to a temp file in the target directory, then moved over the
     * target with ATOMIC_MOVE, so a crash mid-write never leaves an empty or truncated
     * lease id. The worst case (lease not persisted) merely falls back to server TTL reclaim.
     */
    public void store(String leaseId)
    {
        if (leaseId == null || leaseId.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            File temp = null;
            try {
                if (!_dir.exists() && !_dir.mkdirs()) {
                    throw new IOException("Unable to create preferences directory: " + _dir.getAbsolutePath());
                }
                File target = new File(_dir, LEASE_FILE_NAME);
                // The temp file goes in the target directory so the move is a same-filesystem
                // rename. If ATOMIC_MOVE is not supported, the exception is caught, logged, and
                // nothing is stored.
                temp = File.createTempFile("portal-seat-lease", ".tmp", _dir);
                Files.write(temp.toPath(), leaseId.getBytes(StandardCharsets.UTF_8));
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (Exception e) {
                // Best effort: a lost lease id only means crash recovery falls back to TTL reclaim.
                Debug.log.out("LocalSeatLeaseStore.store - could not record seat lease id (crash recovery falls back to TTL): " + e);
            }
            finally {
                // After a successful move the temp file no longer exists. This deletion only
                // removes leftovers from a failed write or move.
                if (temp != null && temp.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    temp.delete();
                }
            }
        }
    }

    /** Reads the stored lease id, or null if none / unreadable. */
    public String read()
    {
        synchronized (LOCK) {
            File file = new File(_dir, LEASE_FILE_NAME);
            if (!file.exists()) {
                return null;
            }
            try {
                // Trimmed, so a whitespace-only file reads as no lease (null).
                String id = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
                return id.isEmpty() ? null : id;
            }
            catch (Exception e) {
                Debug.log.out("LocalSeatLeaseStore.read - could not read seat lease id: " + e);
                return null;
            }
        }
    }

    /** Removes the stored lease id. Best effort. */
    public void clear()
    {
        synchronized (LOCK) {
            File file = new File(_dir, LEASE_FILE_NAME);
            if (file.exists() && !file.delete()) {
                Debug.log.out("LocalSeatLeaseStore.clear - unable to delete seat lease file " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Removes the stored lease id only if it still matches {@code expectedLeaseId}, so a
     * newer lease persisted in the meantime is not cleared. A no-op when
     * {@code expectedLeaseId} is null or differs.
     */
    public void clearIf(String expectedLeaseId)
    {
        // read never returns an empty string, so an empty expectedLeaseId never matches.
        if (expectedLeaseId == null) {
            return;
        }
        synchronized (LOCK) {
            // read and clear take LOCK again, which Java monitors allow. The compare and delete
            // therefore form one step for other callers in this process.
            if (expectedLeaseId.equals(read())) {
                clear();
            }
        }
    }
}

/*
 * RepositoryManager calls these while opening: files finished out of the total, cumulative bytes
 * read against the file length, and read failures.
 */
package com.dalvinia.repository;

import java.io.IOException;

/**
 * Follows the reading of repository files.
 */
public interface OpenProgressListener
{
	void fileProgress(int files_completed, int total_files);

	void openBytesProgress(int bytes_read, long total_bytes);

	void fileError(Repository repo, IOException exception);
}

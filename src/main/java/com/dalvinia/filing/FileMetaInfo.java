/*
 * Builds a flat, depth-first list of entries for a file tree, each with its path, length, optional
 * checksum and whether the file existed. The recursive helper adds the entry for a file and then,
 * for folders, the entries of its sorted children, so parents always precede their contents.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * What is known of a file or folder on one machine: its path, its length, and the checksum of
 * its content. The entry has a match when the file was found on the machine that described it.
 */
public class FileMetaInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public final IFilePath _path;
	public final long _length;
	public final String _checksum;
	private final boolean _match;

	public FileMetaInfo(IFilePath path, long length, String checksum, boolean match) {
		_path = path;
		_length = length;
		_checksum = checksum;
		_match = match;
	}

	public boolean hasMatch() {
		return _match;
	}

	/**
	 * Describes the file or folder and everything below it, folders before their contents.
	 * @param filter which entries below the parent are described; null for all.
	 * @param fcg computes the checksums of files; null for none.
	 */
	public static Collection<FileMetaInfo> getInfoWithChildren(SimpleFilePath parent, FileFilter filter, FileChecksumGenerator fcg)
			throws IOException {
		Collection<FileMetaInfo> result = new ArrayList<FileMetaInfo>();
		add(parent.getFile(), filter, fcg, result);
		return result;
	}

	private static void add(File file, FileFilter filter, FileChecksumGenerator fcg, Collection<FileMetaInfo> result)
			throws IOException {
		boolean exists = file.exists();
		// A missing file is still listed, with match false, length 0 and no checksum; folders also
		// get length 0.
		String checksum = exists && file.isFile() && fcg != null ? fcg.checksum(file) : null;
		result.add(new FileMetaInfo(new SimpleFilePath(file), file.isFile() ? file.length() : 0, checksum, exists));
		// The filter applies only to children, so the starting file is always described. A folder
		// that can't be listed yields null here and is treated as empty.
		File[] children = file.isDirectory() ? (filter == null ? file.listFiles() : file.listFiles(filter)) : null;
		if (children == null)
			return;
		// Sorting by path makes the order repeatable. For example, a folder a holding b.txt and a
		// subfolder c with d.txt gives a, a/b.txt, a/c, a/c/d.txt.
		Arrays.sort(children);
		for (File child : children)
			add(child, filter, fcg, result);
	}
}

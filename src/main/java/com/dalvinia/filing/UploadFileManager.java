/*
 * Manages the uploads folder under the preferences folder: it lists the folder's regular files by
 * name, copies files in under their own names, and deletes them. willOverwriteOnImport and addFile
 * both resolve the target through destinationOf, so a check made before importing names the file
 * addFile will replace.
 */
package com.dalvinia.filing;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import com.dalvinia.util.FileUtilities;
import com.webperfcenter.io.WPTFileUtilities;

/**
 * The files that testcases may upload, kept in the uploads folder of the preferences folder.
 */
public class UploadFileManager {
	public static final FilePath UPLOAD_BASE = new FilePath(new File(WPTFileUtilities.PREFS_FOLDER_PATH.getFile(), "uploads"));

	private UploadFileManager() {
	}

	/**
	 * @return the files in the uploads folder, by name.
	 */
	public static Collection<FilePath> getAvailableFiles() {
		File[] files = UPLOAD_BASE.getFile().listFiles();
		Collection<FilePath> result = new ArrayList<FilePath>();
		// listFiles returns null when the folder is absent or not a directory, which gives an
		// empty result.
		if (files == null)
			return result;
		// File compares by path name, and all entries share the folder, so the order is by file
		// name.
		Arrays.sort(files);
		for (File file : files) {
			if (file.isFile())
				result.add(new FilePath(file));
		}
		return result;
	}

	/**
	 * Only the name is kept and the source's folders are dropped; for example, /a/b/data.csv maps
	 * to uploads/data.csv.
	 */
	private static File destinationOf(File file) {
		return new File(UPLOAD_BASE.getFile(), file.getName());
	}

	/**
	 * @return whether importing the file replaces a file of the same name.
	 */
	public static boolean willOverwriteOnImport(File file) {
		return destinationOf(file).exists();
	}

	/**
	 * Copies the file into the uploads folder, replacing one of the same name.
	 * @return the copy.
	 */
	public static FilePath addFile(File file) throws IOException {
		File folder = UPLOAD_BASE.getFile();
		// The folder is created on the first import.
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("unable to create " + folder);
		File destination = destinationOf(file);
		FileUtilities.copyFile(file, destination);
		return new FilePath(destination);
	}

	public static void removeFile(FilePath path) throws IOException {
		File file = path.getFile();
		// A file that is already gone is not an error.
		if (file.exists() && !file.delete())
			throw new IOException("unable to delete " + file);
	}
}

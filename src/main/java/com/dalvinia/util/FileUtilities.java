/*
 * Thin wrappers over java.nio.file for whole-file reading and writing, copying and moving. Also
 * splits text into lines and makes text usable as a file name. Text is always decoded and encoded
 * as UTF-8.
 */
package com.dalvinia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Reads, writes, copies and moves files. Text files are UTF-8.
 */
public class FileUtilities {
	/** Characters that can't be part of a file name on some file system. */
	private static final String ILLEGAL_NAME_CHARACTERS = "\\/:*?\"<>|";

	private FileUtilities() {
	}

	public static byte[] loadFile(File file) throws IOException {
		// Reads the whole file into memory at once.
		return Files.readAllBytes(file.toPath());
	}

	public static String loadTextFile(File file) throws IOException {
		// The String constructor replaces bytes that aren't valid UTF-8 instead of failing.
		return new String(loadFile(file), StandardCharsets.UTF_8);
	}

	/**
	 * Writes the text to the file, replacing what it held.
	 */
	public static void saveTextFile(File file, String text) throws IOException {
		// With no options, Files.write creates the file or truncates it before writing.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the lines of the text, without their line ends.
	 */
	public static ArrayList<String> readTextLines(String text) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		// readLine ends a line at \n, \r or \r\n; a final line end adds no empty line, and empty
		// text gives an empty list.
		BufferedReader reader = new BufferedReader(new StringReader(text));
		for (String line = reader.readLine(); line != null; line = reader.readLine())
			lines.add(line);
		return lines;
	}

	/**
	 * Copies the file, replacing the destination.
	 */
	public static void copyFile(File source, File destination) throws IOException {
		// Fails if the source is missing; an existing destination is overwritten.
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Moves the file, replacing the destination; a move across file systems copies and deletes.
	 */
	public static void moveDataFile(File source, File destination) throws IOException {
		// An existing destination is overwritten, and a failure can leave the source in place.
		Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * @return the text with each character that can't be in a file name, and each control
	 *         character, replaced by '_'.
	 */
	public static String suggestFileName(String text) {
		StringBuilder name = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Control characters below a space and the listed characters become '_', so "a:b?c"
			// gives "a_b_c". DEL and non-ASCII characters are kept.
			name.append(ch < ' ' || ILLEGAL_NAME_CHARACTERS.indexOf(ch) >= 0 ? '_' : ch);
		}
		return name.toString();
	}
}

/*
 * Maps file name extensions to MIME types from a fixed table that is filled once when the class
 * loads.
 */
package com.dalvinia.net.http;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The MIME type of a file, from its extension. */
public class MimeTypeMap {

	private static final Map<String, String> TYPES = new HashMap<String, String>();
	static {
		String[][] types = {
			{ "txt", "text/plain" }, { "log", "text/plain" }, { "html", "text/html" }, { "htm", "text/html" },
			{ "xml", "text/xml" }, { "css", "text/css" }, { "js", "application/javascript" },
			{ "json", "application/json" }, { "csv", "text/csv" }, { "zip", "application/zip" },
			{ "gz", "application/gzip" }, { "pdf", "application/pdf" }, { "png", "image/png" },
			{ "gif", "image/gif" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "bmp", "image/bmp" },
			{ "svg", "image/svg+xml" }, { "ico", "image/x-icon" }, { "wpt", "application/octet-stream" } };
		for (String[] t : types)
			TYPES.put(t[0], t[1]);
	}

	/** The type for the file name's extension; application/octet-stream when unknown. */
	public static String getMimeType(String filename) {
		// Only the text after the last dot counts, lower-cased: A.PNG gives image/png and x.tar.gz
		// gives application/gzip. No dot, a trailing dot, or a dot only in a directory name gives
		// the default. A null name throws.
		int dot = filename.lastIndexOf('.');
		String type = dot < 0 ? null : TYPES.get(filename.substring(dot + 1).toLowerCase(Locale.ROOT));
		return type == null ? "application/octet-stream" : type;
	}
}

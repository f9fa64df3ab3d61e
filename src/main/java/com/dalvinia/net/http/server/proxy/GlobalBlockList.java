/*
 * Keeps two lists, blocked domains and blocked URLs, each a Properties table read from its own
 * file in the preferences folder. One shared instance is created on first request and loads both
 * files at once. Callers edit the tables returned by the getters in place, then write them back
 * with the matching save method. loadFromFile throws unsaved edits away, and revertToDefaults
 * empties both lists in memory only, until the next save.
 */
package com.dalvinia.net.http.server.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * The domains and URLs whose transactions are left out of recordings, each list a table of
 * entry to "BLOCK" kept in a file of the preferences folder.
 */
public class GlobalBlockList {

	public static final String DOMAIN_FILE = "blocked_domains.properties";
	public static final String URL_FILE = "blocked_urls.properties";

	/**
	 * Created lazily by getInstance, which is synchronized so that concurrent first calls still
	 * share one instance.
	 */
	private static GlobalBlockList _instance;

	public static synchronized GlobalBlockList getInstance() {
		if (_instance == null)
			_instance = new GlobalBlockList(new File(SystemProperties.getPreferencesFile(DOMAIN_FILE)),
				new File(SystemProperties.getPreferencesFile(URL_FILE)));
		return _instance;
	}

	/**
	 * Field initializers run before this body, so both Properties tables exist when loadFromFile
	 * fills them.
	 */
	GlobalBlockList(File domain_file, File url_file) {
		_domain_file = domain_file;
		_url_file = url_file;
		loadFromFile();
	}

	/** The blocked domains; changes are kept by {@link #saveDomainList}. */
	public Properties getDomainList() {
		return _domains;
	}

	/** The blocked URLs; changes are kept by {@link #saveUrlList}. */
	public Properties getURLList() {
		return _urls;
	}

	public void saveDomainList() throws IOException {
		save(_domains, _domain_file);
	}

	public void saveUrlList() throws IOException {
		save(_urls, _url_file);
	}

	/** Reads both lists again, dropping changes not saved; a list without a file is empty. */
	public void loadFromFile() {
		load(_domains, _domain_file);
		load(_urls, _url_file);
	}

	/** Empties both lists (the default); saving keeps that. */
	public void revertToDefaults() {
		_domains.clear();
		_urls.clear();
	}

	/**
	 * Clears first, so a missing file leaves the list empty rather than holding the previous
	 * entries; read errors are logged, not thrown.
	 */
	private static void load(Properties list, File file) {
		list.clear();
		if (!file.isFile())
			return;
		try (InputStream in = new FileInputStream(file)) {
			list.load(in);
		} catch (IOException e) {
			Debug.log.out("GlobalBlockList - unable to read " + file, e);
		}
	}

	private static void save(Properties list, File file) throws IOException {
		// The absolute form gives even a relative file name a parent folder; a missing folder is
		// created, and failing to create it throws an IOException before the file is opened.
		File folder = file.getAbsoluteFile().getParentFile();
		if (folder != null && !folder.isDirectory() && !folder.mkdirs())
			throw new IOException("unable to create " + folder);
		try (OutputStream out = new FileOutputStream(file)) {
			list.store(out, null);
		}
	}

	private final File _domain_file;
	private final File _url_file;
	private final Properties _domains = new Properties();
	private final Properties _urls = new Properties();
}

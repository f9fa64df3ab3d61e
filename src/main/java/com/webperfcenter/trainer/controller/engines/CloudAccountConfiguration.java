/*
 * Base of the account types: string fields in a map sorted by field name, plus an internal id that
 * is the key of everything the account stores. Persistence goes through a Properties file. The key
 * "accounts" lists the ids, comma-separated. Each account is stored as "<id>.type" and
 * "<id>.field.<name>", and fields whose name contains "secret" are encrypted on save and decrypted
 * on read. Saving and deleting load the whole file, change only the given accounts' keys and
 * rewrite the file once.
 */
package com.webperfcenter.trainer.controller.engines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.azure.AzureConfiguration;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.CredentialEncryptor;
import com.webperfcenter.util.Debug;

/**
 * A cloud provider account the user configured: to launch engines in (Amazon, Azure) or to monitor
 * servers through (CloudWatch). The accounts are stored in a file in the preferences folder, each
 * under its internal id, with its type and its fields; secrets are stored encrypted.
 */
public abstract class CloudAccountConfiguration implements Cloneable {

	protected CloudAccountConfiguration() {
		// Each new account gets a random id. readConfigurations overwrites it with the stored id.
		_internal_id = UUID.randomUUID().toString();
	}

	/** The region the account's engines run in. */
	public abstract CloudDatacenter getDatacenter();

	/** The key this kind of account is stored under. */
	protected abstract String getTypeKey();

	public String getInternalId() {
		return _internal_id;
	}

	public String getName() {
		return get(NAME);
	}

	public void setName(String name) {
		set(NAME, name);
	}

	public String getDisplayName() {
		return getName();
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	protected String get(String field) {
		String value = _fields.get(field);
		// An absent field reads as "", so callers never see null. Because set(field, null) removes
		// the field, a later get also reads "".
		return value == null ? "" : value;
	}

	protected void set(String field, String value) {
		if (value == null)
			_fields.remove(field);
		else
			_fields.put(field, value);
	}

	/** A copy of the account, with the same internal id until {@link #differentiate} is called. */
	@Override
	public CloudAccountConfiguration clone() {
		try {
			CloudAccountConfiguration copy = (CloudAccountConfiguration) super.clone();
			// super.clone is shallow, so the field map is copied to keep the copy's edits away
			// from the original. The internal id stays shared.
			copy._fields = new TreeMap<String, String>(_fields);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Makes this copy an account of its own: a new internal id, and a name none of the given
	 * accounts has ("name (2)", "name (3)"...).
	 */
	public void differentiate(List<? extends CloudAccountConfiguration> accounts) {
		_internal_id = UUID.randomUUID().toString();
		String base = getName();
		String name = base;
		// The first test uses the unchanged name, so a free name is kept as it is. Example: with
		// "Prod" and "Prod (2)" taken, "Prod" is taken, n=2 gives "Prod (2)", which is taken, and
		// n=3 gives "Prod (3)", which is free.
		for (int n = 2; isNameTaken(name, accounts); n++)
			name = base + " (" + n + ")";
		setName(name);
	}

	private static boolean isNameTaken(String name, List<? extends CloudAccountConfiguration> accounts) {
		for (CloudAccountConfiguration account : accounts)
			if (name.equals(account.getName()))
				return true;
		return false;
	}

	/** The stored accounts, in the order they were first stored. */
	public static List<CloudAccountConfiguration> readConfigurations() {
		return readConfigurations(getFile());
	}

	/** Stores the accounts, replacing their earlier stored state; other stored accounts stay. */
	public static void saveConfigurations(Collection<? extends CloudAccountConfiguration> accounts) throws IOException {
		saveConfigurations(getFile(), accounts);
	}

	/** Removes the accounts from the store. */
	public static void deleteConfigurations(Collection<? extends CloudAccountConfiguration> accounts) throws IOException {
		deleteConfigurations(getFile(), accounts);
	}

	static List<CloudAccountConfiguration> readConfigurations(File file) {
		List<CloudAccountConfiguration> accounts = new ArrayList<CloudAccountConfiguration>();
		Properties props;
		try {
			props = load(file);
		} catch (IOException e) {
			Debug.log.out("CloudAccountConfiguration - unable to read " + file, e);
			// An unreadable file yields an empty list; the error is only logged.
			return accounts;
		}
		// Empty parts are skipped, so a missing or empty order key gives no accounts.
		for (String id : props.getProperty(ORDER_KEY, "").split(",")) {
			if (id.isEmpty())
				continue;
			// A missing or unknown type gives null and the account is skipped. Its keys stay in
			// the file.
			CloudAccountConfiguration account = create(props.getProperty(id + "." + TYPE));
			if (account == null) {
				Debug.log.out("CloudAccountConfiguration - skipping the account " + id + " of unknown type");
				continue;
			}
			// The stored id replaces the random one, so a later save overwrites the same keys
			// instead of adding an account.
			account._internal_id = id;
			String prefix = id + ".field.";
			// Every key under the prefix is a field, named by the rest of the key. Its value
			// passes through reveal.
			for (String key : props.stringPropertyNames())
				if (key.startsWith(prefix))
					account._fields.put(key.substring(prefix.length()), reveal(props.getProperty(key)));
			accounts.add(account);
		}
		return accounts;
	}

	static void saveConfigurations(File file, Collection<? extends CloudAccountConfiguration> accounts) throws IOException {
		// Loading first keeps the keys of accounts not in the collection.
		Properties props = load(file);
		for (CloudAccountConfiguration account : accounts) {
			// The account's old keys are dropped first, so fields removed since the last save do
			// not linger.
			remove(props, account._internal_id);
			props.setProperty(account._internal_id + "." + TYPE, account.getTypeKey());
			for (Map.Entry<String, String> field : account._fields.entrySet())
				props.setProperty(account._internal_id + ".field." + field.getKey(), conceal(field.getKey(), field.getValue()));
			String order = props.getProperty(ORDER_KEY, "");
			// Wrapping both sides in commas matches whole ids only. Example: with order "ab,c" and
			// id "b", ",ab,c," does not contain ",b,", so "b" is appended. New ids go to the end,
			// and existing ids keep their place.
			if (!("," + order + ",").contains("," + account._internal_id + ","))
				props.setProperty(ORDER_KEY, order.isEmpty() ? account._internal_id : order + "," + account._internal_id);
		}
		// If conceal throws for any account, the method leaves before this line and the file stays
		// unchanged.
		store(file, props);
	}

	static void deleteConfigurations(File file, Collection<? extends CloudAccountConfiguration> accounts) throws IOException {
		Properties props = load(file);
		for (CloudAccountConfiguration account : accounts) {
			remove(props, account._internal_id);
			List<String> order = new ArrayList<String>();
			// The order is rebuilt without the removed id, dropping empty entries on the way.
			for (String id : props.getProperty(ORDER_KEY, "").split(","))
				if (!id.isEmpty() && !id.equals(account._internal_id))
					order.add(id);
			props.setProperty(ORDER_KEY, String.join(",", order));
		}
		store(file, props);
	}

	/** Secrets (keys, client secrets) are stored encrypted. */
	private static String conceal(String field, String value) throws IOException {
		// Only non-empty fields whose name contains "secret" are encrypted; all others are stored
		// as plain text. An encryption failure becomes an IOException, which aborts the whole
		// save.
		if (!field.contains(SECRET) || value.isEmpty())
			return value;
		try {
			return CredentialEncryptor.encryptCredentials(field, value);
		} catch (GeneralSecurityException e) {
			throw new IOException("Unable to encrypt the " + field, e);
		}
	}

	private static String reveal(String value) {
		if (!CredentialEncryptor.isEncrypted(value))
			return value;
		try {
			// The second element of the decrypted result is taken as the field's value.
			return CredentialEncryptor.decryptCredentials(value)[1];
		} catch (GeneralSecurityException | IOException e) {
			Debug.log.out("CloudAccountConfiguration - a stored secret cannot be decrypted", e);
			// An undecryptable secret reads as "", and the account still loads.
			return "";
		}
	}

	private static void remove(Properties props, String id) {
		// Matches both "<id>.type" and "<id>.field.*". The name set is separate from the
		// Properties, so removing keys during the loop does not disturb it.
		for (String key : props.stringPropertyNames())
			if (key.startsWith(id + "."))
				props.remove(key);
	}

	private static CloudAccountConfiguration create(String type) {
		if (AmazonConfiguration.TYPE_KEY.equals(type))
			return new AmazonConfiguration();
		if (AzureConfiguration.TYPE_KEY.equals(type))
			return new AzureConfiguration();
		if (MonitoringAccountConfiguration.TYPE_KEY.equals(type))
			return new MonitoringAccountConfiguration();
		return null;
	}

	private static Properties load(File file) throws IOException {
		Properties props = new Properties();
		// A missing file reads as empty, so the first save creates the file.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}

	private static void store(File file, Properties props) throws IOException {
		// Opening the stream truncates the file, so the full merged content must be written.
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
	}

	private static File getFile() {
		return new File(SystemProperties.getPreferencesFileLocation(), FILE_NAME);
	}

	private static final String FILE_NAME = "cloudaccounts.properties";
	private static final String ORDER_KEY = "accounts";
	private static final String TYPE = "type";
	private static final String NAME = "name";
	private static final String SECRET = "secret";

	private String _internal_id;
	private Map<String, String> _fields = new TreeMap<String, String>();
}

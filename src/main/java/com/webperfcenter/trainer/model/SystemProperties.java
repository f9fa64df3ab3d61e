/*
 * Keeps the program's preferences as string pairs in one java.util.Properties and offers typed
 * getters and setters over them. getInstance builds a shared instance on its first call and loads
 * it from the preferences file, if one exists. Setters change only memory until save writes every
 * pair back. Typed readers parse the stored text and fall back to the caller's default when a key
 * is missing or malformed, and a setter given null removes the key. Path helpers place the
 * workspace, the preferences and the shipped configuration using system properties, the plug-in
 * bundle or the working directory.
 */
package com.webperfcenter.trainer.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Properties;
import java.util.TreeMap;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Version;
import com.webperfcenter.util.CredentialEncryptor;
import com.webperfcenter.util.Debug;

/**
 * The settings that the preference pages and views read and write. They are kept in a properties
 * file in the preferences folder, written by save() and read back by getInstance() on the next start.
 * A new instance holds only the defaults.
 */
public class SystemProperties {

	/**
	 * The map starts empty, so every getter returns its default until load or a setter fills it.
	 */
	public SystemProperties() {
		_props = new Properties();
	}

	/**
	 * The lock is on the class, so two first callers cannot each load and install an instance;
	 * later calls return the same object. A missing file leaves the defaults in place, and a read
	 * error is only logged.
	 */
	public static synchronized SystemProperties getInstance() {
		if (_instance == null) {
			SystemProperties props = new SystemProperties();
			props.load(new File(getPreferencesFile(PROPERTIES_FILE_NAME)));
			_instance = props;
		}
		return _instance;
	}

	/** The folder that holds the user's repository files, logs and preferences. */
	public static String getWorkspaceLocation() {
		// An empty property counts as unset. The fallback is the user's home folder joined with
		// the default folder name.
		String location = System.getProperty(WORKSPACE_PROPERTY);
		if (location == null || location.isEmpty())
			location = new File(System.getProperty("user.home"), DEFAULT_WORKSPACE_FOLDER).getPath();
		return location;
	}

	/** The preferences folder, made when it does not exist yet. */
	public static String getPreferencesFileLocation() {
		// A failure to create the folder is logged, not thrown, so the path is returned even when
		// the folder is missing; save would then fail to write and log that too.
		File folder = preferencesFolder();
		if (!folder.exists() && !folder.mkdirs())
			Debug.log.out("SystemProperties - unable to create the preferences folder " + folder);
		return folder.getPath();
	}

	/** A file of the preferences folder (the folder is not made). */
	public static String getPreferencesFile(String name) {
		// getInstance uses this to read, which needs no folder; a missing folder just means there
		// is no file.
		return new File(preferencesFolder(), name).getPath();
	}

	private static File preferencesFolder() {
		// The folder is always under the workspace, so a different workspace property gives
		// different preferences.
		return new File(getWorkspaceLocation(), PREFERENCES_FOLDER);
	}

	/**
	 * The folder of the configuration files that ship with the program: the system property
	 * wpicore.config, else the plug-in's own config folder, else config in the working directory.
	 */
	public static String getConfigFileLocation() {
		// An empty property counts as unset, as it does for the workspace.
		String location = System.getProperty(CONFIG_PROPERTY);
		if (location == null || location.isEmpty())
			location = findBundleFolder(CONFIG_FOLDER);
		if (location == null)
			location = new File(System.getProperty("user.dir"), CONFIG_FOLDER).getPath();
		return location;
	}

	private static String findBundleFolder(String folder) {
		try {
			// Any Throwable is caught, so running outside the platform, with the bundle classes
			// missing or no bundle registered, returns null and the caller falls back to the
			// working directory.
			org.osgi.framework.Bundle bundle = org.eclipse.core.runtime.Platform.getBundle(BUNDLE_ID);
			java.net.URL entry = bundle == null ? null : bundle.getEntry(folder);
			// A null entry means the bundle has no such folder; otherwise the bundle URL is
			// resolved to a local file URL before its path is taken.
			if (entry != null)
				return new File(org.eclipse.core.runtime.FileLocator.toFileURL(entry).getPath()).getPath();
		} catch (Throwable t) {
			// not running inside the workbench
		}
		return null;
	}

	public static String getConfigFile(String name) {
		return new File(getConfigFileLocation(), name).getPath();
	}

	public synchronized void save() {
		// Writes to the preferences folder, creating it first, and replaces the whole file with
		// the present pairs. A write failure is logged, and the values in memory remain.
		File file = new File(getPreferencesFileLocation(), PROPERTIES_FILE_NAME);
		try (OutputStream out = new FileOutputStream(file)) {
			// Properties.store escapes keys and values, so list values containing newlines survive
			// the round trip through load.
			_props.store(out, null);
		} catch (IOException e) {
			Debug.log.out("SystemProperties.save() - unable to write " + file, e);
		}
	}

	synchronized void load(File file) {
		// A missing file is not an error: the defaults stay. Pairs that are read are merged over
		// any already present, so loading twice keeps keys that are absent from the second file.
		if (!file.exists())
			return;
		try (InputStream in = new FileInputStream(file)) {
			_props.load(in);
		} catch (IOException e) {
			Debug.log.out("SystemProperties.load() - unable to read " + file, e);
		}
	}

	public synchronized String getPropertiesAsString() {
		StringBuilder buffer = new StringBuilder();
		// Sorted by key through a TreeMap, one key=value per line, with no escaping. For example,
		// b=2 and a=1 give "a=1\nb=2\n".
		for (java.util.Map.Entry<String, String> entry : new TreeMap<String, String>(asMap()).entrySet())
			buffer.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		return buffer.toString();
	}

	private java.util.Map<String, String> asMap() {
		java.util.Map<String, String> map = new java.util.HashMap<String, String>();
		// stringPropertyNames includes only pairs whose key and value are both strings.
		for (String key : _props.stringPropertyNames())
			map.put(key, _props.getProperty(key));
		return map;
	}

	// ====== typed access

	private synchronized String getString(String key, String default_value) {
		// All reads and writes go through these two locked methods, so each single get or set is
		// atomic. The typed helpers add no locking of their own.
		return _props.getProperty(key, default_value);
	}

	private synchronized void setString(String key, String value) {
		// null removes the key, so the typed getter returns its default again on the next read,
		// and save leaves the key out of the file.
		if (value == null)
			_props.remove(key);
		else
			_props.setProperty(key, value);
	}

	private boolean getBoolean(String key, boolean default_value) {
		String value = getString(key, null);
		// Only "true", in any case and after trimming, reads as true. "TRUE " gives true, while
		// "yes" or "1" gives false rather than the default.
		return value == null ? default_value : Boolean.parseBoolean(value.trim());
	}

	private void setBoolean(String key, boolean value) {
		setString(key, Boolean.toString(value));
	}

	private int getInt(String key, int default_value) {
		// The value is parsed as a long and then narrowed, so a stored 4294967297 reads as 1. A
		// malformed value gives the default and a log line.
		return (int) getLong(key, default_value);
	}

	private void setInt(String key, int value) {
		setString(key, Integer.toString(value));
	}

	private long getLong(String key, long default_value) {
		String value = getString(key, null);
		if (value == null)
			return default_value;
		try {
			// Surrounding spaces are trimmed before parsing. Other malformed text falls back to
			// the default and is logged, never thrown.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			Debug.log.out("SystemProperties - ignoring the malformed value of " + key + ": " + value);
			return default_value;
		}
	}

	private void setLong(String key, long value) {
		setString(key, Long.toString(value));
	}

	private float getFloat(String key, float default_value) {
		String value = getString(key, null);
		if (value == null)
			return default_value;
		try {
			// Accepts what Float.parseFloat accepts, such as "0.5" or "1e-3". Anything else gives
			// the default and is logged.
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			Debug.log.out("SystemProperties - ignoring the malformed value of " + key + ": " + value);
			return default_value;
		}
	}

	private void setFloat(String key, float value) {
		setString(key, Float.toString(value));
	}

	private Boolean getOptionalBoolean(String key, Boolean default_value) {
		String value = getString(key, null);
		// There are three states: an absent key gives the default, which may be null, and a
		// present one gives true only for "true" in any case.
		return value == null ? default_value : Boolean.valueOf(value.trim());
	}

	private void setOptionalBoolean(String key, Boolean value) {
		setString(key, value == null ? null : value.toString());
	}

	/** A duration is stored in milliseconds; no entry gives the default, which may be null. */
	private Duration getDuration(String key, Long default_millis) {
		String value = getString(key, null);
		// Example: with no entry, the browser launch timeout gives 60 000 ms, and a setting whose
		// default is null gives null.
		if (value == null)
			return default_millis == null ? null : Duration.millisecondsToDuration(default_millis);
		// A present but malformed value falls back to the default, or to 0 ms when the default is
		// null.
		return Duration.millisecondsToDuration(getLong(key, default_millis == null ? 0 : default_millis));
	}

	private void setDuration(String key, Duration value) {
		setString(key, value == null ? null : Long.toString(value.toMilliSeconds()));
	}

	private Date getDate(String key, Long default_millis) {
		String value = getString(key, null);
		if (value == null)
			return default_millis == null ? null : new Date(default_millis);
		// A present but malformed value is read with 0 as its default, giving a Date at 0
		// milliseconds rather than the caller's default.
		return new Date(getLong(key, 0));
	}

	private void setDate(String key, Date value) {
		// Dates are stored as milliseconds; null removes the key.
		setString(key, value == null ? null : Long.toString(value.getTime()));
	}


	// ====== settings

	public boolean getAutoSave() {
		// Defaults are returned, not stored, so save writes only keys that a setter or the loaded
		// file put in.
		return getBoolean(KEY_LOADTEST_AUTOSAVE, true);
	}

	public void setAutoSave(boolean value) {
		setBoolean(KEY_LOADTEST_AUTOSAVE, value);
	}

	public Duration getBrowserLaunchTimeout() {
		// 60 000 ms when unset, and also when the stored text is malformed, through getDuration's
		// fallback.
		return getDuration(KEY_BROWSER_LAUNCH_TIMEOUT, 60000L);
	}

	public int getBrowserRefreshFlags() {
		return getInt(KEY_BROWSER_REFRESH_FLAGS, 0);
	}

	public int getDefaultPageDurationGoal() {
		// Returns -1 when the key is absent; the failure-rate and transaction goals below use the
		// same -1 default.
		return getInt(KEY_GOAL_PAGE_DURATION, -1);
	}

	public void setDefaultPageDurationGoal(int value) {
		setInt(KEY_GOAL_PAGE_DURATION, value);
	}

	public float getDefaultPageFailureRateGoal() {
		return getFloat(KEY_GOAL_PAGE_FAILURE_RATE, -1f);
	}

	public void setDefaultPageFailureRateGoal(float value) {
		setFloat(KEY_GOAL_PAGE_FAILURE_RATE, value);
	}

	public int getDefaultTransactionDurationGoal() {
		return getInt(KEY_GOAL_TRANSACTION_DURATION, -1);
	}

	public void setDefaultTransactionDurationGoal(int value) {
		setInt(KEY_GOAL_TRANSACTION_DURATION, value);
	}

	/**
	 * This getter and setDefaultReplayRetentionLimit use the same key; the default is 5.
	 */
	public int getDefaultReplayRententionLimit() {
		return getInt(KEY_REPLAY_RETENTION_LIMIT, 5);
	}

	public void setDefaultReplayRetentionLimit(int value) {
		setInt(KEY_REPLAY_RETENTION_LIMIT, value);
	}

	public boolean getEnableAllColumnsInTestcaseEditor() {
		return getBoolean(KEY_EDITOR_TESTCASE_ALL_COLUMNS, false);
	}

	public int getEngineLiveLogSizeCaptureLimit() {
		// Returns 1048576 when unset; the agent limit below has the same default.
		return getInt(KEY_ENGINE_LIVE_LOG_CAPTURE_LIMIT, 1048576);
	}

	public int getServerAgentLiveLogSizeCaptureLimit() {
		return getInt(KEY_AGENT_LIVE_LOG_CAPTURE_LIMIT, 1048576);
	}

	public String getExportStatFile() {
		// Returns an empty string, not null, when unset.
		return getString(KEY_EXPORT_STAT_FILE, "");
	}

	public void setExportStatFile(String value) {
		setString(KEY_EXPORT_STAT_FILE, value);
	}

	public int getGreatestVersionRecorded() {
		return getInt(KEY_VERSION_GREATEST_RECORDED, 0);
	}

	public void setGreatestVersionRecorded(int value) {
		setInt(KEY_VERSION_GREATEST_RECORDED, value);
	}

	public boolean getHostnameLoadBalancing() {
		return getBoolean(KEY_HOSTNAME_LOAD_BALANCING, false);
	}

	public void setHostnameLoadBalancing(boolean value) {
		setBoolean(KEY_HOSTNAME_LOAD_BALANCING, value);
	}

	public Duration getHostnameLookupTTL() {
		// Returns null when unset, unlike most duration settings here, which have a default.
		return getDuration(KEY_HOSTNAME_LOOKUP_TTL, null);
	}

	public void setHostnameLookupTTL(Duration value) {
		setDuration(KEY_HOSTNAME_LOOKUP_TTL, value);
	}

	public Duration getIdleEngineTerminationDuration() {
		// 3 600 000 ms when unset.
		return getDuration(KEY_CLOUD_IDLE_ENGINE_TERMINATION, 3600000L);
	}

	public void setIdleEngineTerminationDuration(Duration value) {
		setDuration(KEY_CLOUD_IDLE_ENGINE_TERMINATION, value);
	}

	public boolean getKeepLoadTestRunningOnFatalError() {
		return getBoolean(KEY_LOADTEST_KEEP_RUNNING_ON_FATAL_ERROR, false);
	}

	public long getLastVersionReminded() {
		// Stored as a long, unlike the int greatest recorded version; 0 when unset.
		return getLong(KEY_VERSION_LAST_REMINDED, 0L);
	}

	public void setLastVersionReminded(long value) {
		setLong(KEY_VERSION_LAST_REMINDED, value);
	}

	public int getLiveChartSamples() {
		return getInt(KEY_LOADTEST_LIVE_CHART_SAMPLES, 100);
	}

	public void setLiveChartSamples(int value) {
		setInt(KEY_LOADTEST_LIVE_CHART_SAMPLES, value);
	}

	public int getMaxIpConnectionAttemptsPerHostname() {
		return getInt(KEY_HOSTNAME_MAX_IP_ATTEMPTS, 3);
	}

	public void setMaxIpConnectionAttemptsPerHostname(int value) {
		setInt(KEY_HOSTNAME_MAX_IP_ATTEMPTS, value);
	}

	public int getMaxTestPlanDurationDigits() {
		return getInt(KEY_TESTPLAN_DURATION_MAX_DIGITS, 3);
	}

	public String getMostRecentlyUsedPlayActionName() {
		// null when unset.
		return getString(KEY_REPLAY_PLAY_ACTION_RECENT, null);
	}

	public void setMostRecentlyUsedPlayActionName(String value) {
		setString(KEY_REPLAY_PLAY_ACTION_RECENT, value);
	}

	public boolean getNavigatorLinked() {
		return getBoolean(KEY_NAVIGATOR_LINKED, false);
	}

	public void setNavigatorLinked(boolean value) {
		setBoolean(KEY_NAVIGATOR_LINKED, value);
	}

	public int getNavigatorUndoDepth() {
		return getInt(KEY_NAVIGATOR_UNDO_DEPTH, 20);
	}

	public Duration getNewItemHighlightDelay() {
		// 2000 ms when unset.
		return getDuration(KEY_EDITOR_NEW_ITEM_HIGHLIGHT_DELAY, 2000L);
	}

	public Date getNewVersionReminderDate() {
		// null when unset; setNewVersionReminderDate stores the date as milliseconds.
		return getDate(KEY_VERSION_REMINDER_DATE, null);
	}

	public void setNewVersionReminderDate(Date value) {
		setDate(KEY_VERSION_REMINDER_DATE, value);
	}

	public int getNewVersionReminderPeriod() {
		return getInt(KEY_VERSION_REMINDER_PERIOD, 7);
	}

	public void setNewVersionReminderPeriod(int value) {
		setInt(KEY_VERSION_REMINDER_PERIOD, value);
	}

	public boolean isNewVersionReminderEnabled() {
		return getBoolean(KEY_VERSION_REMINDER_ENABLED, true);
	}

	public void setNewVersionReminderEnabled(boolean value) {
		setBoolean(KEY_VERSION_REMINDER_ENABLED, value);
	}

	public String getOnlineEnrolledEmail() {
		return getString(KEY_PORTAL_ENROLLED_EMAIL, null);
	}

	public void setOnlineEnrolledEmail(String value) {
		setString(KEY_PORTAL_ENROLLED_EMAIL, value);
	}

	public boolean getParseFieldsInContentCompare() {
		return getBoolean(KEY_PARSE_CONTENT_COMPARE, true);
	}

	public void setParseFieldsInContentCompare(boolean value) {
		setBoolean(KEY_PARSE_CONTENT_COMPARE, value);
	}

	public Duration getPauseDuration() {
		// 60 000 ms when unset.
		return getDuration(KEY_LOADTEST_PAUSE_DURATION, 60000L);
	}

	public void setPauseDuration(Duration value) {
		setDuration(KEY_LOADTEST_PAUSE_DURATION, value);
	}

	public boolean getPerVuHostnameCache() {
		return getBoolean(KEY_HOSTNAME_CACHE_PER_VU, false);
	}

	public void setPerVuHostnameCache(boolean value) {
		setBoolean(KEY_HOSTNAME_CACHE_PER_VU, value);
	}

	public boolean getPerVuHostnameCacheCheckExpirations() {
		return getBoolean(KEY_HOSTNAME_CACHE_PER_VU_CHECK_EXPIRATIONS, false);
	}

	public void setPerVuHostnameCacheCheckExpirations(boolean value) {
		setBoolean(KEY_HOSTNAME_CACHE_PER_VU_CHECK_EXPIRATIONS, value);
	}

	public int getPlaybackDuration() {
		// An int count, not a Duration, unlike the pause duration above; 10 when unset.
		return getInt(KEY_LOADTEST_PLAYBACK_DURATION_MINUTES, 10);
	}

	public void setPlaybackDuration(int value) {
		setInt(KEY_LOADTEST_PLAYBACK_DURATION_MINUTES, value);
	}

	public int getPort() {
		// Returns 0 when unset, not DEFAULT_PORT; getDefaultPort supplies that value separately,
		// and the secure port behaves the same way.
		return getInt(KEY_RECORDER_PORT, 0);
	}

	public void setPort(int value) {
		setInt(KEY_RECORDER_PORT, value);
	}

	public int getSecurePort() {
		return getInt(KEY_RECORDER_SECURE_PORT, 0);
	}

	public void setSecurePort(int value) {
		setInt(KEY_RECORDER_SECURE_PORT, value);
	}

	public boolean isManualConfigurePorts() {
		return getBoolean(KEY_RECORDER_PORTS_MANUAL, false);
	}

	public void setManualConfigurePorts(boolean value) {
		setBoolean(KEY_RECORDER_PORTS_MANUAL, value);
	}

	public long getPrimaryOrganizationId() {
		return getLong(KEY_PORTAL_PRIMARY_ORGANIZATION, 0L);
	}

	public void setPrimaryOrganizationId(long value) {
		setLong(KEY_PORTAL_PRIMARY_ORGANIZATION, value);
	}

	public int getRecordingProgressDialogPositionX() {
		// Each coordinate is -1 when unset; setRecordingProgressDialogPosition writes both.
		return getInt(KEY_RECORDING_DIALOG_X, -1);
	}

	public int getRecordingProgressDialogPositionY() {
		return getInt(KEY_RECORDING_DIALOG_Y, -1);
	}

	public int getRecordingSocketReceiveWindowOverride() {
		return getInt(KEY_RECORDING_SOCKET_RECEIVE_WINDOW, 0);
	}

	public void setRecordingSocketReceiveWindowOverride(int value) {
		setInt(KEY_RECORDING_SOCKET_RECEIVE_WINDOW, value);
	}

	public String getRecordingSslProtocolPreference() {
		// null when unset.
		return getString(KEY_RECORDING_SSL_PROTOCOL, null);
	}

	public void setRecordingSslProtocolPreference(String value) {
		setString(KEY_RECORDING_SSL_PROTOCOL, value);
	}

	public Duration getReplayMaxThinkTime() {
		// 5000 ms when unset; whether it applies is kept under a separate key read below.
		return getDuration(KEY_REPLAY_MAX_THINK_TIME, 5000L);
	}

	public void setReplayMaxThinkTime(Duration value) {
		setDuration(KEY_REPLAY_MAX_THINK_TIME, value);
	}

	public boolean getReplayMaxThinkTimeEnabled() {
		return getBoolean(KEY_REPLAY_MAX_THINK_TIME_ENABLED, true);
	}

	public void setReplayMaxThinkTimeEnabled(boolean value) {
		setBoolean(KEY_REPLAY_MAX_THINK_TIME_ENABLED, value);
	}

	public String getSessionLoggingLocation() {
		// The default is built from the workspace on every call, so it follows the workspace
		// location until a location is stored.
		return getString(KEY_SESSION_LOGGING_LOCATION, new File(getWorkspaceLocation(), "logs").getPath());
	}

	public void setSessionLoggingLocation(String value) {
		setString(KEY_SESSION_LOGGING_LOCATION, value);
	}

	public int getSessionLoggingNumUsers() {
		return getInt(KEY_SESSION_LOGGING_USERS, 1);
	}

	public void setSessionLoggingNumUsers(int value) {
		setInt(KEY_SESSION_LOGGING_USERS, value);
	}

	public boolean isSessionLoggingEnabled() {
		return getBoolean(KEY_SESSION_LOGGING_ENABLED, false);
	}

	public void setSessionLoggingEnabled(boolean value) {
		setBoolean(KEY_SESSION_LOGGING_ENABLED, value);
	}

	public boolean getShouldParseJSON() {
		return getBoolean(KEY_PARSE_JSON, true);
	}

	public void setShouldParseJSON(boolean value) {
		setBoolean(KEY_PARSE_JSON, value);
	}

	public boolean getShouldParseJSONInFormFields() {
		return getBoolean(KEY_PARSE_JSON_FORM_FIELDS, true);
	}

	public void setShouldParseJSONInFormFields(boolean value) {
		setBoolean(KEY_PARSE_JSON_FORM_FIELDS, value);
	}

	public boolean getShouldParseXML() {
		return getBoolean(KEY_PARSE_XML, true);
	}

	public void setShouldParseXML(boolean value) {
		setBoolean(KEY_PARSE_XML, value);
	}

	public boolean getShouldParseXMLInFormFields() {
		return getBoolean(KEY_PARSE_XML_FORM_FIELDS, true);
	}

	public void setShouldParseXMLInFormFields(boolean value) {
		setBoolean(KEY_PARSE_XML_FORM_FIELDS, value);
	}

	public boolean getShowAllActors() {
		return getBoolean(KEY_EDITOR_SHOW_ALL_ACTORS, false);
	}

	public boolean getShowInterceptsInEditor() {
		return getBoolean(KEY_EDITOR_SHOW_INTERCEPTS, false);
	}

	public void setShowInterceptsInEditor(boolean value) {
		setBoolean(KEY_EDITOR_SHOW_INTERCEPTS, value);
	}

	public boolean getShowPendingActivityInEditor() {
		return getBoolean(KEY_EDITOR_SHOW_PENDING, true);
	}

	public void setShowPendingActivityInEditor(boolean value) {
		setBoolean(KEY_EDITOR_SHOW_PENDING, value);
	}

	public int getVUParallelMode() {
		return getInt(KEY_LOADTEST_VU_PARALLEL_MODE, 0);
	}

	public void setVUParallelMode(int value) {
		setInt(KEY_LOADTEST_VU_PARALLEL_MODE, value);
	}

	public Duration getVuHttpTimeout() {
		// 60 000 ms when unset.
		return getDuration(KEY_LOADTEST_VU_HTTP_TIMEOUT, 60000L);
	}

	public void setVuHttpTimeout(Duration value) {
		setDuration(KEY_LOADTEST_VU_HTTP_TIMEOUT, value);
	}

	public boolean hasShownUpgradeDialogOnStartup() {
		return getBoolean(KEY_STARTUP_UPGRADE_DIALOG_SHOWN, false);
	}

	public void setShownUpgradeDialogOnStartup(boolean value) {
		setBoolean(KEY_STARTUP_UPGRADE_DIALOG_SHOWN, value);
	}

	public boolean isAllowNoAuthConfig() {
		return getBoolean(KEY_REPLAY_ALLOW_NO_AUTH_CONFIG, false);
	}

	public void setAllowNoAuthConfig(boolean value) {
		setBoolean(KEY_REPLAY_ALLOW_NO_AUTH_CONFIG, value);
	}

	public boolean isConvertBandwidthBytesToBitsEnabled() {
		return getBoolean(KEY_BANDWIDTH_BITS, false);
	}

	public void setConvertBandwidthBytesToBitsEnabled(boolean value) {
		setBoolean(KEY_BANDWIDTH_BITS, value);
	}

	public boolean isGuiDeadlockDetectionPollingEnabled() {
		return getBoolean(KEY_GUI_DEADLOCK_DETECTION, false);
	}

	public boolean isPageAnalysisGroupingEnabled() {
		return getBoolean(KEY_RECORDING_PAGE_ANALYSIS_GROUPING, true);
	}

	public void setPageAnalysisGroupingEnabled(boolean value) {
		setBoolean(KEY_RECORDING_PAGE_ANALYSIS_GROUPING, value);
	}

	public boolean isRBBrowserMonitorEnabled() {
		return getBoolean(KEY_RECORDING_RB_BROWSER_MONITOR, true);
	}

	public void setRBBrowserMonitorEnabled(boolean value) {
		setBoolean(KEY_RECORDING_RB_BROWSER_MONITOR, value);
	}

	public boolean isRememberDatasetStateEnabled() {
		return getBoolean(KEY_REPLAY_REMEMBER_DATASET_STATE, false);
	}

	public void setRememberDatasetStateEnabled(boolean value) {
		setBoolean(KEY_REPLAY_REMEMBER_DATASET_STATE, value);
	}

	public boolean isRemoveDynatraceBeacons() {
		// These three settings default to true and have no setter in this class except the
		// network-error one, so only the loaded file can switch the other two off.
		return getBoolean(KEY_CONFIG_REMOVE_DYNATRACE_BEACONS, true);
	}

	public boolean isRemoveIncapsulaResources() {
		return getBoolean(KEY_CONFIG_REMOVE_INCAPSULA_RESOURCES, true);
	}

	public boolean isRemoveNetworkErrors() {
		return getBoolean(KEY_CONFIG_REMOVE_NETWORK_ERRORS, true);
	}

	public void setRemoveNetworkErrors(boolean value) {
		setBoolean(KEY_CONFIG_REMOVE_NETWORK_ERRORS, value);
	}

	public boolean isScriptingEnabled() {
		return getBoolean(KEY_SCRIPTING_ENABLED, false);
	}

	public boolean isServerMonitoringAlwaysBackgroundActive() {
		return getBoolean(KEY_SERVER_MONITORING_BACKGROUND, false);
	}

	public boolean isSetupChromeRecordingExtensionEverytime() {
		return getBoolean(KEY_RECORDING_CHROME_EXTENSION_SETUP_ALWAYS, false);
	}

	public boolean isShowHelpBubblesEnabled() {
		return getBoolean(KEY_UI_HELP_BUBBLES, true);
	}

	public void setShowHelpBubblesEnabled(boolean value) {
		setBoolean(KEY_UI_HELP_BUBBLES, value);
	}

	public boolean isShowLeadingZeroesEnabled() {
		return getBoolean(KEY_UI_LEADING_ZEROES, false);
	}

	public void setShowLeadingZeroesEnabled(boolean value) {
		setBoolean(KEY_UI_LEADING_ZEROES, value);
	}

	public boolean keepBrowserProxifiedUntilTerminated() {
		return getBoolean(KEY_RECORDING_KEEP_BROWSER_PROXIFIED, false);
	}

	public void setKeepBrowserProxifiedUntilTerminated(boolean value) {
		setBoolean(KEY_RECORDING_KEEP_BROWSER_PROXIFIED, value);
	}

	public boolean mayBypassRemoteAgentVersionUpgradeCheck() {
		return getBoolean(KEY_AGENT_BYPASS_VERSION_CHECK, false);
	}

	public boolean shouldUseExtendedToolbar() {
		return getBoolean(KEY_UI_EXTENDED_TOOLBAR, false);
	}

	public boolean showContentViewDuringReplay() {
		return getBoolean(KEY_REPLAY_SHOW_CONTENT_VIEW, true);
	}

	public void setShowContentViewDuringReplay(boolean value) {
		setBoolean(KEY_REPLAY_SHOW_CONTENT_VIEW, value);
	}

	public boolean showErrorViewAfterReplay() {
		return getBoolean(KEY_REPLAY_SHOW_ERROR_VIEW, true);
	}

	public void setShowErrorViewAfterReplay(boolean value) {
		setBoolean(KEY_REPLAY_SHOW_ERROR_VIEW, value);
	}

	public boolean useSNIDuringRecording() {
		return getBoolean(KEY_RECORDING_SNI, true);
	}

	public void setUseSNIDuringRecording(boolean value) {
		setBoolean(KEY_RECORDING_SNI, value);
	}

	public boolean willAllowEmbeddedBrowserCompare() {
		// Read-only here: only a value in the loaded file changes the default of true, as for the
		// content viewer and shutdown settings below.
		return getBoolean(KEY_COMPARE_EMBEDDED_BROWSER, true);
	}

	public boolean willAutoConnectToCloudEnginesOnStartup() {
		return getBoolean(KEY_CLOUD_AUTO_CONNECT, false);
	}

	public void setAutoConnectToCloudEnginesOnStartup(boolean value) {
		setBoolean(KEY_CLOUD_AUTO_CONNECT, value);
	}

	public boolean willContentViewerClearCache() {
		return getBoolean(KEY_CONTENT_VIEWER_CLEAR_CACHE, true);
	}

	public boolean willPlaybackStopImmediately() {
		return getBoolean(KEY_LOADTEST_STOP_IMMEDIATELY, false);
	}

	public void setPlaybackStopImmediately(boolean value) {
		setBoolean(KEY_LOADTEST_STOP_IMMEDIATELY, value);
	}

	public boolean willSaveRepositoryOnApplicationShutdown() {
		return getBoolean(KEY_REPOSITORY_SAVE_ON_SHUTDOWN, true);
	}

	public boolean willUseStrictSslSecurityChecks() {
		return getBoolean(KEY_SSL_STRICT_CHECKS, false);
	}

	public void setStrictSslSecurityChecks(boolean value) {
		setBoolean(KEY_SSL_STRICT_CHECKS, value);
	}

	public boolean enableAllRealBrowsers() {
		// There is no setter here, so this is false unless the loaded file sets it.
		return getBoolean(KEY_REALBROWSERS_ENABLE_ALL, false);
	}

	public Boolean getFilterIp6Addresses() {
		// Returns null when unset, a third state that callers can tell apart from false.
		return getOptionalBoolean(KEY_HOSTNAME_FILTER_IP6, null);
	}

	public void setFilterIp6Addresses(Boolean value) {
		setOptionalBoolean(KEY_HOSTNAME_FILTER_IP6, value);
	}

	public void setLastEngineTypeAdded(int value) {
		// Write-only in this class: no getter here reads this key, nor the portal account reminder
		// key below.
		setInt(KEY_ENGINE_LAST_TYPE_ADDED, value);
	}

	public void setPortalAccountReminderDate(Date value) {
		setDate(KEY_PORTAL_ACCOUNT_REMINDER_DATE, value);
	}

	public String getPortalWebsiteHost() {
		// These defaults apply when the file has no entry; getPermlink builds on the host.
		return getString(KEY_PORTAL_WEBSITE_HOST, "portal.loadtool.example");
	}

	public String getPortalServiceURL() {
		return getString(KEY_PORTAL_SERVICE_URL, "https://portal.loadtool.example/service");
	}

	public String getBuyProLink() {
		return getString(KEY_PORTAL_BUY_LINK, "https://portal.loadtool.example/buy");
	}

	public String getDiagnosticRootUrl() {
		return getString(KEY_DIAGNOSTIC_ROOT_URL, "http://diagnostic.loadtool.example/");
	}

	public String getDiagnosticRootSecureUrl() {
		return getString(KEY_DIAGNOSTIC_ROOT_SECURE_URL, "https://diagnostic.loadtool.example/");
	}

	public String getEmbeddedBrowserInitPageName() {
		return getString(KEY_BROWSER_INIT_PAGE_NAME, "browser-init.html");
	}


	// ====== settings that are derived or kept apart

	public int getDefaultPort() {
		// A fixed constant, independent of the stored port that getPort returns.
		return DEFAULT_PORT;
	}

	public int getDefaultSecurePort() {
		return DEFAULT_SECURE_PORT;
	}

	public Version getEngineVersion() {
		// A stored engine version wins; otherwise the running bundle's version is used, or
		// DEFAULT_VERSION outside the platform. readBundleVersion runs on every call, even when a
		// version is stored, because it is evaluated as an argument.
		return new Version(getString(KEY_ENGINE_VERSION, readBundleVersion()));
	}

	/** Unless one is set, no version an agent reports is below it: every outdated agent is upgraded. */
	public Version getMinimumUpgradableAgentVersion() {
		return new Version(getString(KEY_AGENT_MIN_UPGRADABLE_VERSION, String.valueOf(Integer.MIN_VALUE)));
	}

	private static String readBundleVersion() {
		// Any Throwable is caught, as in findBundleFolder, so when the platform is absent the
		// result is DEFAULT_VERSION.
		try {
			org.osgi.framework.Bundle bundle = org.eclipse.core.runtime.Platform.getBundle(BUNDLE_ID);
			if (bundle != null)
				return bundle.getVersion().toString();
		} catch (Throwable t) {
			// not running inside the workbench
		}
		return DEFAULT_VERSION;
	}

	/** The address of a page of the vendor's website that is known by a fixed name. */
	public String getPermlink(String name) {
		// Always uses https, the stored or default host, then /permlink/ and the name; the name is
		// not encoded.
		return "https://" + getPortalWebsiteHost() + "/permlink/" + name;
	}

	public String getDiagnosticPageURL() {
		// Root plus the fixed page name with nothing inserted between them, so the root must end
		// with a slash, as the defaults do.
		return getDiagnosticRootUrl() + DIAGNOSTIC_PAGE;
	}

	public String getDiagnosticPageSecureURL() {
		return getDiagnosticRootSecureUrl() + DIAGNOSTIC_PAGE;
	}

	public String getEmbeddedBrowserInitPageURL() {
		return getDiagnosticRootUrl() + getEmbeddedBrowserInitPageName();
	}

	public String getLocalEmbeddedBrowserInitPageURL() {
		// The same page name resolved in the config folder and returned as a file URI.
		return new File(getConfigFile(getEmbeddedBrowserInitPageName())).toURI().toString();
	}

	/** The page a real browser opens first, or null when none is installed. */
	public File getRealBrowserStartPage() {
		// Looked up in the config folder on every call.
		File page = new File(getConfigFile(REAL_BROWSER_START_PAGE));
		return page.exists() ? page : null;
	}

	public void setRecordingProgressDialogPosition(int x, int y) {
		setInt(KEY_RECORDING_DIALOG_X, x);
		setInt(KEY_RECORDING_DIALOG_Y, y);
	}

	/**
	 * The portal account, or null when none is stored. The user name and password are kept
	 * encrypted for this user on this machine; stored elsewhere they can't be read and count as
	 * none.
	 */
	public FixedIdentity getPortalCredentials() {
		String stored = getString(KEY_PORTAL_CREDENTIALS, null);
		if (stored == null)
			return null;
		try {
			String[] credentials = CredentialEncryptor.decryptCredentials(stored);
			// credentials[0] is the user name and credentials[1] the password, the order in which
			// encryptCredentials receives them. The domain is stored as plain text under its own
			// key.
			return new FixedIdentity(credentials[0], credentials[1], getString(KEY_PORTAL_DOMAIN, null), null);
		} catch (GeneralSecurityException | IOException e) {
			Debug.log.out("SystemProperties - the stored portal credentials can't be read", e);
			return null;
		}
	}

	public void setPortalCredentials(FixedIdentity id) {
		String stored = null;
		if (id != null) {
			try {
				// A null password is encrypted as an empty string, so reading it back yields ""
				// rather than null.
				stored = CredentialEncryptor.encryptCredentials(id.getUsername(), id.getPassword() == null ? "" : id.getPassword());
			} catch (GeneralSecurityException | IOException e) {
				Debug.log.out("SystemProperties - unable to encrypt the portal credentials", e);
			}
		}
		// When id is null or encryption fails, stored is null and both the credentials key and the
		// domain key are removed.
		setString(KEY_PORTAL_CREDENTIALS, stored);
		setString(KEY_PORTAL_DOMAIN, stored == null ? null : id.getDomain());
		// Any change clears the validation time, so the credentials must be marked valid again
		// with markCredentialsValidated.
		setString(KEY_PORTAL_CREDENTIALS_VALIDATED, null);
	}

	public void markCredentialsValidated() {
		// Stores the current time in milliseconds; only setPortalCredentials clears it.
		setLong(KEY_PORTAL_CREDENTIALS_VALIDATED, System.currentTimeMillis());
	}

	/** The system password is kept for this session only and never written to the file. */
	public synchronized boolean isPasswordSet() {
		// The password lives only in a field outside _props, so it is lost with the instance.
		return _system_password != null;
	}

	public synchronized String getSystemPassword() {
		return _system_password;
	}

	public synchronized void setSystemPassword(String password) {
		_system_password = password;
	}

	/** A number an editor remembers between uses (for example the last ramp settings). */
	public long getRememberedValue(String key, long default_value) {
		// Keys are prefixed, so "ramp.users" is stored as "remembered.ramp.users", and no fixed
		// key shown here starts with that prefix.
		return getLong(KEY_REMEMBERED_PREFIX + key, default_value);
	}

	public void setRememberedValue(String key, long value) {
		setLong(KEY_REMEMBERED_PREFIX + key, value);
	}

	public synchronized void addRepositoryToFormatUpgradeIgnoreList(String path) {
		// Locked as a whole so the check and the append cannot interleave with another add; a path
		// already listed is not added twice.
		if (isRepositoryOnFormatUpgradeIgnoreList(path))
			return;
		String list = getString(KEY_FORMAT_UPGRADE_IGNORE, null);
		// Paths are joined with newlines, so adding a and then b stores "a\nb".
		setString(KEY_FORMAT_UPGRADE_IGNORE, list == null ? path : list + LIST_SEPARATOR + path);
	}

	public synchronized boolean isRepositoryOnFormatUpgradeIgnoreList(String path) {
		String list = getString(KEY_FORMAT_UPGRADE_IGNORE, null);
		// Matches whole entries exactly, so a path that is a prefix of a listed one does not
		// match.
		return list != null && java.util.Arrays.asList(list.split(LIST_SEPARATOR)).contains(path);
	}

	/**
	 * Sixty seconds. getHostnameLookupTTL returns null when unset rather than this value.
	 */
	public static final Duration HOSTNAME_LOOKUP_DEFAULT_TTL = Duration.millisecondsToDuration(60000L);

	/**
	 * Fixed ports returned by getDefaultPort and getDefaultSecurePort.
	 */
	private static final int DEFAULT_PORT = 8090;
	private static final int DEFAULT_SECURE_PORT = 8091;
	private static final String DEFAULT_VERSION = "0.0.0";
	/**
	 * The bundle looked up for the config folder and for the engine version.
	 */
	private static final String BUNDLE_ID = "com.dalvinia.wpicore";
	private static final String DIAGNOSTIC_PAGE = "diagnostic.html";
	private static final String REAL_BROWSER_START_PAGE = "realbrowser-start.html";
	/**
	 * Separator for the ignore list; a path containing a newline would split into two entries.
	 */
	private static final String LIST_SEPARATOR = "\n";
	private static final String KEY_REMEMBERED_PREFIX = "remembered.";
	private static final String KEY_ENGINE_VERSION = "engine.version";
	private static final String KEY_AGENT_MIN_UPGRADABLE_VERSION = "agent.min.upgradable.version";
	private static final String KEY_PORTAL_CREDENTIALS = "portal.credentials";
	private static final String KEY_PORTAL_DOMAIN = "portal.domain";
	private static final String KEY_PORTAL_CREDENTIALS_VALIDATED = "portal.credentials.validated";
	private static final String KEY_FORMAT_UPGRADE_IGNORE = "repository.format.upgrade.ignore";
	private static final String KEY_LOADTEST_AUTOSAVE = "loadtest.autosave";
	private static final String KEY_BROWSER_LAUNCH_TIMEOUT = "browser.launch.timeout";
	private static final String KEY_BROWSER_REFRESH_FLAGS = "browser.refresh.flags";
	private static final String KEY_GOAL_PAGE_DURATION = "goal.page.duration";
	private static final String KEY_GOAL_PAGE_FAILURE_RATE = "goal.page.failure.rate";
	private static final String KEY_GOAL_TRANSACTION_DURATION = "goal.transaction.duration";
	private static final String KEY_REPLAY_RETENTION_LIMIT = "replay.retention.limit";
	private static final String KEY_EDITOR_TESTCASE_ALL_COLUMNS = "editor.testcase.all.columns";
	private static final String KEY_ENGINE_LIVE_LOG_CAPTURE_LIMIT = "engine.live.log.capture.limit";
	private static final String KEY_AGENT_LIVE_LOG_CAPTURE_LIMIT = "agent.live.log.capture.limit";
	private static final String KEY_EXPORT_STAT_FILE = "export.stat.file";
	private static final String KEY_VERSION_GREATEST_RECORDED = "version.greatest.recorded";
	private static final String KEY_HOSTNAME_LOAD_BALANCING = "hostname.load.balancing";
	private static final String KEY_HOSTNAME_LOOKUP_TTL = "hostname.lookup.ttl";
	private static final String KEY_CLOUD_IDLE_ENGINE_TERMINATION = "cloud.idle.engine.termination";
	private static final String KEY_LOADTEST_KEEP_RUNNING_ON_FATAL_ERROR = "loadtest.keep.running.on.fatal.error";
	private static final String KEY_VERSION_LAST_REMINDED = "version.last.reminded";
	private static final String KEY_LOADTEST_LIVE_CHART_SAMPLES = "loadtest.live.chart.samples";
	private static final String KEY_HOSTNAME_MAX_IP_ATTEMPTS = "hostname.max.ip.attempts";
	private static final String KEY_TESTPLAN_DURATION_MAX_DIGITS = "testplan.duration.max.digits";
	private static final String KEY_REPLAY_PLAY_ACTION_RECENT = "replay.play.action.recent";
	private static final String KEY_NAVIGATOR_LINKED = "navigator.linked";
	private static final String KEY_NAVIGATOR_UNDO_DEPTH = "navigator.undo.depth";
	private static final String KEY_EDITOR_NEW_ITEM_HIGHLIGHT_DELAY = "editor.new.item.highlight.delay";
	private static final String KEY_VERSION_REMINDER_DATE = "version.reminder.date";
	private static final String KEY_VERSION_REMINDER_PERIOD = "version.reminder.period";
	private static final String KEY_VERSION_REMINDER_ENABLED = "version.reminder.enabled";
	private static final String KEY_PORTAL_ENROLLED_EMAIL = "portal.enrolled.email";
	private static final String KEY_PARSE_CONTENT_COMPARE = "parse.content.compare";
	private static final String KEY_LOADTEST_PAUSE_DURATION = "loadtest.pause.duration";
	private static final String KEY_HOSTNAME_CACHE_PER_VU = "hostname.cache.per.vu";
	private static final String KEY_HOSTNAME_CACHE_PER_VU_CHECK_EXPIRATIONS = "hostname.cache.per.vu.check.expirations";
	private static final String KEY_LOADTEST_PLAYBACK_DURATION_MINUTES = "loadtest.playback.duration.minutes";
	private static final String KEY_RECORDER_PORT = "recorder.port";
	private static final String KEY_RECORDER_SECURE_PORT = "recorder.secure.port";
	private static final String KEY_RECORDER_PORTS_MANUAL = "recorder.ports.manual";
	private static final String KEY_PORTAL_PRIMARY_ORGANIZATION = "portal.primary.organization";
	private static final String KEY_RECORDING_DIALOG_X = "recording.dialog.x";
	private static final String KEY_RECORDING_DIALOG_Y = "recording.dialog.y";
	private static final String KEY_RECORDING_SOCKET_RECEIVE_WINDOW = "recording.socket.receive.window";
	private static final String KEY_RECORDING_SSL_PROTOCOL = "recording.ssl.protocol";
	private static final String KEY_REPLAY_MAX_THINK_TIME = "replay.max.think.time";
	private static final String KEY_REPLAY_MAX_THINK_TIME_ENABLED = "replay.max.think.time.enabled";
	private static final String KEY_SESSION_LOGGING_LOCATION = "session.logging.location";
	private static final String KEY_SESSION_LOGGING_USERS = "session.logging.users";
	private static final String KEY_SESSION_LOGGING_ENABLED = "session.logging.enabled";
	private static final String KEY_PARSE_JSON = "parse.json";
	private static final String KEY_PARSE_JSON_FORM_FIELDS = "parse.json.form.fields";
	private static final String KEY_PARSE_XML = "parse.xml";
	private static final String KEY_PARSE_XML_FORM_FIELDS = "parse.xml.form.fields";
	private static final String KEY_EDITOR_SHOW_ALL_ACTORS = "editor.show.all.actors";
	private static final String KEY_EDITOR_SHOW_INTERCEPTS = "editor.show.intercepts";
	private static final String KEY_EDITOR_SHOW_PENDING = "editor.show.pending";
	private static final String KEY_LOADTEST_VU_PARALLEL_MODE = "loadtest.vu.parallel.mode";
	private static final String KEY_LOADTEST_VU_HTTP_TIMEOUT = "loadtest.vu.http.timeout";
	private static final String KEY_STARTUP_UPGRADE_DIALOG_SHOWN = "startup.upgrade.dialog.shown";
	private static final String KEY_REPLAY_ALLOW_NO_AUTH_CONFIG = "replay.allow.no.auth.config";
	private static final String KEY_BANDWIDTH_BITS = "bandwidth.bits";
	private static final String KEY_GUI_DEADLOCK_DETECTION = "gui.deadlock.detection";
	private static final String KEY_RECORDING_PAGE_ANALYSIS_GROUPING = "recording.page.analysis.grouping";
	private static final String KEY_RECORDING_RB_BROWSER_MONITOR = "recording.rb.browser.monitor";
	private static final String KEY_REPLAY_REMEMBER_DATASET_STATE = "replay.remember.dataset.state";
	private static final String KEY_CONFIG_REMOVE_DYNATRACE_BEACONS = "config.remove.dynatrace.beacons";
	private static final String KEY_CONFIG_REMOVE_INCAPSULA_RESOURCES = "config.remove.incapsula.resources";
	private static final String KEY_CONFIG_REMOVE_NETWORK_ERRORS = "config.remove.network.errors";
	private static final String KEY_SCRIPTING_ENABLED = "scripting.enabled";
	private static final String KEY_SERVER_MONITORING_BACKGROUND = "server.monitoring.background";
	private static final String KEY_RECORDING_CHROME_EXTENSION_SETUP_ALWAYS = "recording.chrome.extension.setup.always";
	private static final String KEY_UI_HELP_BUBBLES = "ui.help.bubbles";
	private static final String KEY_UI_LEADING_ZEROES = "ui.leading.zeroes";
	private static final String KEY_RECORDING_KEEP_BROWSER_PROXIFIED = "recording.keep.browser.proxified";
	private static final String KEY_AGENT_BYPASS_VERSION_CHECK = "agent.bypass.version.check";
	private static final String KEY_UI_EXTENDED_TOOLBAR = "ui.extended.toolbar";
	private static final String KEY_REPLAY_SHOW_CONTENT_VIEW = "replay.show.content.view";
	private static final String KEY_REPLAY_SHOW_ERROR_VIEW = "replay.show.error.view";
	private static final String KEY_RECORDING_SNI = "recording.sni";
	private static final String KEY_COMPARE_EMBEDDED_BROWSER = "compare.embedded.browser";
	private static final String KEY_CLOUD_AUTO_CONNECT = "cloud.auto.connect";
	private static final String KEY_CONTENT_VIEWER_CLEAR_CACHE = "content.viewer.clear.cache";
	private static final String KEY_LOADTEST_STOP_IMMEDIATELY = "loadtest.stop.immediately";
	private static final String KEY_REPOSITORY_SAVE_ON_SHUTDOWN = "repository.save.on.shutdown";
	private static final String KEY_SSL_STRICT_CHECKS = "ssl.strict.checks";
	private static final String KEY_REALBROWSERS_ENABLE_ALL = "realbrowsers.enable.all";
	private static final String KEY_HOSTNAME_FILTER_IP6 = "hostname.filter.ip6";
	private static final String KEY_ENGINE_LAST_TYPE_ADDED = "engine.last.type.added";
	private static final String KEY_PORTAL_ACCOUNT_REMINDER_DATE = "portal.account.reminder.date";
	private static final String KEY_PORTAL_WEBSITE_HOST = "portal.website.host";
	private static final String KEY_PORTAL_SERVICE_URL = "portal.service.url";
	private static final String KEY_PORTAL_BUY_LINK = "portal.buy.link";
	private static final String KEY_DIAGNOSTIC_ROOT_URL = "diagnostic.root.url";
	private static final String KEY_DIAGNOSTIC_ROOT_SECURE_URL = "diagnostic.root.secure.url";
	private static final String KEY_BROWSER_INIT_PAGE_NAME = "browser.init.page.name";

	/**
	 * Name of the file under the preferences folder that getInstance reads and save writes.
	 */
	private static final String PROPERTIES_FILE_NAME = "system.properties";
	private static final String WORKSPACE_PROPERTY = "wpicore.workspace";
	private static final String CONFIG_PROPERTY = "wpicore.config";
	private static final String DEFAULT_WORKSPACE_FOLDER = "wpicore-workspace";
	private static final String PREFERENCES_FOLDER = "preferences";
	private static final String CONFIG_FOLDER = "config";

	/**
	 * Set once by getInstance under the class lock.
	 */
	private static SystemProperties _instance;

	/**
	 * Holds every stored pair as strings; getters parse the text on each read rather than caching
	 * it.
	 */
	private final Properties _props;
	/**
	 * Guarded by the instance lock through its three synchronized accessors.
	 */
	private String _system_password;
}

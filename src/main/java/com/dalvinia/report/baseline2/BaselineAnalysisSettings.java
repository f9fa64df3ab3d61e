/*
 * Holds two report settings with their defaults: 5 bandwidth markers and no chosen recording
 * bandwidth. getDefaultSettings reads the stored defaults and falls back to a fresh object when
 * nothing of this type is stored. saveAsDefault writes a copy, so later changes to the caller's
 * object do not reach the stored defaults. Write failures are logged and not thrown.
 */
package com.dalvinia.report.baseline2;

import com.dalvinia.datamodel.SettingsFile;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;

import java.io.IOException;
import java.io.Serializable;

/**
 * Settings of the baseline report: how many bandwidth markers its charts show and the bandwidth
 * the testcases were recorded at. The defaults are stored.
 */
public class BaselineAnalysisSettings implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final SettingsFile DEFAULTS = new SettingsFile("BaselineAnalysisSettings");

	public BaselineAnalysisSettings()
	{
	}

	/**
	 * Copies both fields; the NetworkSpeedSetting object is shared with the other settings object,
	 * not duplicated.
	 */
	public BaselineAnalysisSettings(BaselineAnalysisSettings other)
	{
		_number_bandwidth_markers = other._number_bandwidth_markers;
		_recording_bandwidth = other._recording_bandwidth;
	}

	public static BaselineAnalysisSettings getDefaultSettings()
	{
		Object stored = DEFAULTS.read();
		return stored instanceof BaselineAnalysisSettings ? (BaselineAnalysisSettings) stored : new BaselineAnalysisSettings();
	}

	public static void saveAsDefault(BaselineAnalysisSettings settings)
	{
		try
		{
			DEFAULTS.write(new BaselineAnalysisSettings(settings));
		}
		catch (IOException e)
		{
			Debug.log.out("BaselineAnalysisSettings.saveAsDefault() - unable to store the defaults", e);
		}
	}

	public int getNumberBandwidthMarkers()
	{
		return _number_bandwidth_markers;
	}

	public void setNumberBandwidthMarkers(int markers)
	{
		_number_bandwidth_markers = markers;
	}

	/**
	 * The bandwidth the profile's testcases were recorded at, as set for the report; null when not set.
	 */
	/** The bandwidth the testcases were recorded at; unlimited until one is chosen. */
	public NetworkSpeedSetting getRecordingBandwidth(LoadProfile profile)
	{
		// An unset field reads as NetworkSpeedSettingManager.UNLIMITED, so callers always get a
		// non-null value.
		return _recording_bandwidth == null ? NetworkSpeedSettingManager.UNLIMITED : _recording_bandwidth;
	}

	public void setRecordingBandwidth(NetworkSpeedSetting bandwidth)
	{
		_recording_bandwidth = bandwidth;
	}

	/**
	 * This default of 5 applies to new objects and so also to the fallback in getDefaultSettings.
	 */
	private int _number_bandwidth_markers = 5;
	private NetworkSpeedSetting _recording_bandwidth;
}

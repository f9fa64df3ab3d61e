/*
 * Plain holder with four public, mutable fields and no logic, so nothing checks their values and
 * any of them may be left null.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.repository.Repository;

/**
 * The choices a recording is started with: the name of the new testcase, the repository it goes
 * into, the browser to record with and the network speed to simulate.
 */
public class StartRecordingDialogResult
{
	public String testcase_name;
	public Repository repository;
	public Browser browser;
	public NetworkSpeedSetting network_speed_setting;
}

/*
 * Callback that receives the combo and its newly selected speed setting.
 */
package com.dalvinia.plugin.wpicore.viewers;

import com.dalvinia.net.NetworkSpeedSetting;

public interface NetworkSpeedSelectionListener {
    public void speedSettingChanged(NetworkSpeedCombo combo, NetworkSpeedSetting setting);
}

package com.dalvinia.net;

public class NetworkSpeedSettingManager {
}

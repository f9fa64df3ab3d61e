package com.dalvinia.net;

public class NetworkSpeedSetting implements Comparable<NetworkSpeedSetting>, java.io.Serializable {
	public int compareTo(NetworkSpeedSetting other) { return 0; }
}

package com.dalvinia.net;

import java.util.Arrays;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The network speeds offered for virtual users, slowest first.
 */
public class NetworkSpeedSettingManager {

	private static final double K = 1024, M = 1024 * 1024;

	public static final NetworkSpeedSetting MODEM_56K = new NetworkSpeedSetting("56K Modem", 56 * K);
	public static final NetworkSpeedSetting ISDN_128K = new NetworkSpeedSetting("128K ISDN", 128 * K);
	public static final NetworkSpeedSetting DSL_512K = new NetworkSpeedSetting("512K DSL", 512 * K);
	public static final NetworkSpeedSetting DSL_1M = new NetworkSpeedSetting("1M DSL/Cable", 1 * M);
	public static final NetworkSpeedSetting T1 = new NetworkSpeedSetting("1.5M T1", 1.5 * M);
	public static final NetworkSpeedSetting CABLE_5M = new NetworkSpeedSetting("5M Cable/DSL", 5 * M);
	public static final NetworkSpeedSetting ETHERNET_SPEED = new NetworkSpeedSetting("10M Ethernet", 10 * M);
	public static final NetworkSpeedSetting FAST_ETHERNET_SPEED = new NetworkSpeedSetting("100M Fast Ethernet", 100 * M);
	public static final NetworkSpeedSetting GIGABIT_ETHERNET_SPEED = new NetworkSpeedSetting("1G Gigabit Ethernet", 1024 * M);
	public static final NetworkSpeedSetting UNLIMITED = new NetworkSpeedSetting("Unlimited", Double.POSITIVE_INFINITY);

	/** The link speeds of hosting providers' servers. */
	public static final SortedSet<NetworkSpeedSetting> SERVER_PROVIDER_SPEEDS = Collections.unmodifiableSortedSet(new TreeSet<NetworkSpeedSetting>(Arrays.asList(
		new NetworkSpeedSetting("45M T3", 45 * M),
		new NetworkSpeedSetting("155M OC-3", 155 * M),
		new NetworkSpeedSetting("622M OC-12", 622 * M),
		new NetworkSpeedSetting("2.4G OC-48", 2488 * M),
		new NetworkSpeedSetting("10G Ethernet", 10240 * M))));

	private static final NetworkSpeedSettingManager INSTANCE = new NetworkSpeedSettingManager(new TreeSet<NetworkSpeedSetting>(Arrays.asList(
		MODEM_56K, ISDN_128K, DSL_512K, DSL_1M, T1, CABLE_5M, ETHERNET_SPEED, FAST_ETHERNET_SPEED, GIGABIT_ETHERNET_SPEED, UNLIMITED)));

	private static final NetworkSpeedSettingManager SIMPLE_INSTANCE = new NetworkSpeedSettingManager(new TreeSet<NetworkSpeedSetting>(Arrays.asList(
		MODEM_56K, DSL_1M, CABLE_5M, ETHERNET_SPEED, UNLIMITED)));

	/** All the speeds. */
	public static NetworkSpeedSettingManager getInstance() {
		return INSTANCE;
	}

	/** A short choice of speeds. */
	public static NetworkSpeedSettingManager getSimpleInstance() {
		return SIMPLE_INSTANCE;
	}

	public NetworkSpeedSettingManager(SortedSet<NetworkSpeedSetting> settings) {
		_settings = Collections.unmodifiableSortedSet(new TreeSet<NetworkSpeedSetting>(settings));
	}

	public SortedSet<NetworkSpeedSetting> getSettings() {
		return _settings;
	}

	/**
	 * The fastest setting not faster than the speed (bits per second); the slowest setting when
	 * all are faster; null when there are none.
	 */
	public NetworkSpeedSetting getSettingForValue(double bps) {
		NetworkSpeedSetting found = null;
		for (NetworkSpeedSetting setting : _settings) {
			if (setting.getDownloadSpeedBitsPerSec() > bps)
				break;
			found = setting;
		}
		return found != null || _settings.isEmpty() ? found : _settings.first();
	}

	/** The speed recordings run at: no limit. */
	public NetworkSpeedSetting getRecordDefaultSetting() {
		return UNLIMITED;
	}

	private final SortedSet<NetworkSpeedSetting> _settings;
}

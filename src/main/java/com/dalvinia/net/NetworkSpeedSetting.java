package com.dalvinia.net;

/**
 * A network speed a virtual user is limited to (download speed, bits per second); infinite for
 * no limit. Settings sort by speed.
 */
public class NetworkSpeedSetting implements Comparable<NetworkSpeedSetting>, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public NetworkSpeedSetting(String name, double download_bps) {
		_name = name;
		_download_bps = download_bps;
	}

	public String getName() {
		return _name;
	}

	public double getDownloadSpeedBitsPerSec() {
		return _download_bps;
	}

	public boolean isUnlimited() {
		return Double.isInfinite(_download_bps);
	}

	@Override
	public int compareTo(NetworkSpeedSetting other) {
		int c = Double.compare(_download_bps, other._download_bps);
		return c != 0 ? c : _name.compareTo(other._name);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NetworkSpeedSetting && compareTo((NetworkSpeedSetting)obj) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(_download_bps) ^ _name.hashCode();
	}

	@Override
	public String toString() {
		return _name;
	}

	private final String _name;
	private final double _download_bps;
}

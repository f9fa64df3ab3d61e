/*
 * Keeps connection settings that are read and written under the object's lock: an optional host
 * redirect, and a byte rate that throttle enforces by tracking when the traffic sent so far would
 * have finished.
 */
package com.dalvinia.net.http;

import com.dalvinia.net.NetworkSpeedSetting;

/**
 * How a virtual user's connections are made: where requests for any host are sent instead
 * (a diagnostic server), and the network speed the user is limited to.
 */
public class NetworkContext {

	/** Decides whether a response's content is kept. */
	public interface ContentSaveDelegate {

		boolean checkSaveContentFor(HttpTransaction txn, HttpResponse parsed_response);
	}

	/** Sends every request to the host, to the port (plain) or the SSL port (secure). */
	public synchronized void setHostRedirect(String host, int port, int ssl_port) {
		_redirect_host = host;
		_redirect_port = port;
		_redirect_ssl_port = ssl_port;
	}

	/** "host:port" requests are sent to instead of their own server, or null when not redirected. */
	public synchronized String getHostRedirect(boolean secure) {
		// The ports are stored even with a null host, but only a non-null host turns the redirect
		// on.
		return _redirect_host == null ? null : _redirect_host + ":" + (secure ? _redirect_ssl_port : _redirect_port);
	}

	/** Limits the user's connections, all together, to the speed; null or unlimited for no limit. */
	public synchronized void setSpeed(NetworkSpeedSetting speed) {
		_bytes_per_sec = speed == null || speed.isUnlimited() ? 0 : speed.getDownloadSpeedBitsPerSec() / 8;
	}

	/**
	 * Called for the bytes a connection of the user read or wrote: waits until moving them at the
	 * speed set would have ended (it waits once that is 10 ms or more ahead).
	 */
	public void throttle(int bytes) {
		long wait;
		synchronized (this) {
			if (_bytes_per_sec <= 0)
				return;
			long now = System.nanoTime();
			// Taking the max with now means idle time isn't saved up as credit. Example: at 125000
			// bytes/s, 12500 bytes push _free_at 100 ms ahead and the caller sleeps about 100 ms.
			// Smaller amounts under 10 ms don't sleep, but they add to what the next call waits
			// for.
			_free_at = Math.max(_free_at, now) + (long)(bytes * 1e9 / _bytes_per_sec);
			wait = _free_at - now;
		}
		if (wait < THROTTLE_STEP_NANOS)
			return;
		// Sleeps outside the lock so other connections can keep adding bytes meanwhile. An
		// interrupt ends the wait early and the interrupt flag is set again.
		try {
			Thread.sleep(wait / 1000000, (int)(wait % 1000000));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static final long THROTTLE_STEP_NANOS = 10000000;

	private double _bytes_per_sec;
	private long _free_at;
	private String _redirect_host;
	private int _redirect_port;
	private int _redirect_ssl_port;
}

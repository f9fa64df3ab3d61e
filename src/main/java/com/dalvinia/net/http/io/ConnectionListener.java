/*
 * Hears of a handler's connection: initiated before connecting, opened once connected, closed with
 * an optional error.
 */
package com.dalvinia.net.http.io;

import com.webperfcenter.util.Error;

/** Told when connections are started, opened and closed. */
public interface ConnectionListener {

	void connectionInitiated(ChannelConnectionHandler handler);

	void connectionOpened(ChannelConnectionHandler handler);

	/** @param error why the connection closed, or null for a normal close */
	void connectionClosed(ChannelConnectionHandler handler, Error error);
}

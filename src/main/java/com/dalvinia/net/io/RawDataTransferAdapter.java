/*
 * Connections report raw byte counts to bytesRead and bytesWritten; the empty bodies here make
 * every count a no-op unless a subclass overrides them.
 */
package com.dalvinia.net.io;

/**
 * Told how many raw bytes a connection reads and writes. This adapter ignores them; subclasses
 * count what they need.
 */
public class RawDataTransferAdapter {

	/** Ignores everything. */
	public static final RawDataTransferAdapter NO_OP_ADAPTER = new RawDataTransferAdapter();

	public void bytesRead(int count) {
	}

	public void bytesWritten(int count) {
	}
}

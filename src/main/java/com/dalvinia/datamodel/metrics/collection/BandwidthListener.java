/*
 * Adds every byte count reported through the RawDataTransferAdapter read and write callbacks to
 * two AtomicLong counters that the caller owns, so several listeners or threads can feed the same
 * totals without locking.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.net.io.RawDataTransferAdapter;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the raw bytes a connection reads and writes into the given counters.
 */
public class BandwidthListener extends RawDataTransferAdapter
{
	public BandwidthListener(AtomicLong bytes_received, AtomicLong bytes_sent)
	{
		_bytes_received = bytes_received;
		_bytes_sent = bytes_sent;
	}

	@Override
	public void bytesRead(int count)
	{
		_bytes_received.addAndGet(count);
	}

	@Override
	public void bytesWritten(int count)
	{
		_bytes_sent.addAndGet(count);
	}

	private final AtomicLong _bytes_received;
	private final AtomicLong _bytes_sent;
}

/*
 * Thread that, once started, keeps sending the time elapsed since the given start to the label
 * through the AsyncUpdater. It registers with the updater as the label's dispose listener, so
 * disposing the label calls shutdown. Shutdown sets the quit flag and removes that registration.
 * Interrupting the thread also ends the loop.
 */
package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.util.DateUtil;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Label;

/**
 * Thread that rewrites the recording time label about every 130 ms until shutdown() or the label
 * is disposed.
 */
class RecordClockUpdater extends Thread implements DisposeListener
{
	private long _start_time;
	final Label _label;
	private AsyncUpdater _updater;
	public RecordClockUpdater(long start, Label l, AsyncUpdater updater)
	{
		super("Record clock updater");
		setDaemon(true);
		_start_time = start;
		_label = l;
		_updater = updater;
		_updater.addDisposeListener(_label, this, true);
	}
	@Override
	public void run()
	{
		while (!_quit)
		{
			// The elapsed time is now minus the start in milliseconds. A start 10 seconds ago
			// gives 10000.
			_updater.updateLabel(_label, DateUtil.toDurationString((System.currentTimeMillis()-_start_time),0));
			try
			{
				sleep(130);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}
	@Override
	public void widgetDisposed(DisposeEvent evt)
	{
		this.shutdown();
	}
	public void shutdown()
	{
		_quit = true;
		_updater.addDisposeListener(_label, this, false);
	}
	/**
	 * Volatile so the loop sees a shutdown set from another thread.
	 */
	private volatile boolean _quit = false;
}

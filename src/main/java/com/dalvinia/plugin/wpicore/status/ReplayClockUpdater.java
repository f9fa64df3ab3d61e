/*
 * Background thread that refreshes the replay time label about every 130 ms until it is shut down
 * or interrupted. While the virtual user is thinking it shows a minus sign and the time left to
 * its wake-up time; otherwise it shows the time elapsed since start.
 */
package com.dalvinia.plugin.wpicore.status;

import com.webperfcenter.util.DateUtil;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.trainer.playback.IVirtualUser;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Label;

class ReplayClockUpdater extends Thread implements DisposeListener
{
	private long _start_time;
	final Label _label;
	private IVirtualUser _vuser;
	private AsyncUpdater _updater;
	public ReplayClockUpdater(long start, Label l, IVirtualUser vuser, AsyncUpdater updater)
	{
		_start_time = start;
		_label = l;
		_vuser = vuser;
		_updater = updater;
		// Registers as a dispose listener for the label, so disposing the label calls shutdown;
		// shutdown makes the matching call with false.
		_updater.addDisposeListener(_label, this, true);
	}
	@Override
	public void run()
	{
		while (!_quit)
		{
			if (_vuser.isThinking())
				_updater.updateLabel(_label, "-"+DateUtil.toDurationString((_vuser.getThinkWakeupTime()-System.currentTimeMillis()),0));
			else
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
	 * Volatile so the loop sees a flag set by shutdown on another thread; the loop then ends after
	 * its current sleep.
	 */
	private volatile boolean _quit = false;	
}

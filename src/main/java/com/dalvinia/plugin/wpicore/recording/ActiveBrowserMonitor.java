/*
 * Polls which of a fixed set of browsers currently has a running process, for use by a background
 * polling thread. Each poll runs every held browser through the static isActive process-list
 * lookup and returns the subset found running. Subclasses decide through keepLooping whether
 * polling goes on at a three-second interval.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.Debug;
import com.dalvinia.process.RunningProcessList;
import com.dalvinia.swt.async.BackgroundPollingThread;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class ActiveBrowserMonitor implements BackgroundPollingThread.Poll<Set<Browser>> {
	
	private Set<Browser> _browsers;

	public ActiveBrowserMonitor(Browser browser) {
		_browsers = Collections.singleton(browser);
	}

	public ActiveBrowserMonitor(Set<Browser> browsers) {
		// Copies the given set, so later changes to the caller's set do not change which browsers
		// are polled.
		_browsers = new HashSet<Browser>(browsers);
	}
	
	/**
	 * Returns true at the first of the browser's process names that the running-process list
	 * reports a match for. If the list cannot be read, the error is logged and the browser counts
	 * as inactive.
	 */
	public static boolean isActive(Browser browser) {
		RunningProcessList processes;
		try {
			processes = SystemFactory.getInstance().getSystem().getRunningProcessList();
		} catch (IOException e) {
			Debug.log.out("Can't retreive task list - ", e);
			return false;
		}
		for (String name : browser.getProcessNames()) {
			if (processes.containsProcessNameContaining(name)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public Set<Browser> pollValue() throws Exception {
		// A fresh set on each poll, empty when none of the browsers is running.
		Set<Browser> result = new HashSet<Browser>();
		for (Browser browser : _browsers) {
			if (isActive(browser)) {
				result.add(browser);
			}
		}
		return result;
	}

	@Override
	public void failed(Exception e) {
		// do nothing if it fails - we can't do anything anyways
	}

	@Override
	public int loopIntervalInSeconds() {
		// Three seconds while the subclass wants more polls, otherwise 0.
		if (keepLooping()) {
			return 3;
		} else {
			return 0;
		}
	}

	protected abstract boolean keepLooping();

}

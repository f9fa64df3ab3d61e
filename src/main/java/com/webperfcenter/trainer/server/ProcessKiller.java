/*
 * Asks for the end of every process whose full command path contains the given text, through
 * ProcessHandle, and counts the requests that were accepted.
 */
package com.webperfcenter.trainer.server;

/**
 * Ends the running processes of an executable, e.g. a browser left open by a recording.
 */
public class ProcessKiller {

	/** Asks every process whose executable name contains the name to end; returns how many were asked. */
	public int kill(String executable_name) {
		// The one-element array lets the lambda raise the count.
		final int[] count = { 0 };
		ProcessHandle.allProcesses().forEach(process -> process.info().command().ifPresent(command -> {
			// The match is on a substring, so "chrome" matches any path that contains it, and a
			// process is counted only when destroy accepts the request.
			if (command.contains(executable_name) && process.destroy())
				count[0]++;
		}));
		return count[0];
	}
}

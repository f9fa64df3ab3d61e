/*
 * Names the two ways a replay can run: interactive and non-interactive.
 */
package com.dalvinia.net.http;

public enum ReplayMode {
	INTERACTIVE, NONINTERACTIVE;
}
